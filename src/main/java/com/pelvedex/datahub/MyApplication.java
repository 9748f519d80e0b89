/*
 * Starts ACRA crash reporting once the application process is created, using the settings in the
 * annotation on the class.
 */
package com.pelvedex.datahub;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * In TOAST mode a crash shows only the resource text as a toast, and no force-close dialog follows
 * it.
 */
@ReportsCrashes(formKey = "",
		formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY",
        mode = ReportingInteractionMode.TOAST,
        forceCloseDialogAfterToast = false,
        resToastText = R.string.crash_toast_text_ward)

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
    }
}
