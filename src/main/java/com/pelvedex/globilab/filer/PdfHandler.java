/*
 * Copies a PDF from the app's assets to a file and asks the system for a viewer through a chooser.
 * When no installed app can view PDFs, a toast is shown and no activity is started.
 */
package com.pelvedex.globilab.filer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.pelvedex.datahub.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the activity PDFs and the help PDF from the assets in a PDF viewer app.
 */
public class PdfHandler {

	private Context ctx;

	public PdfHandler(Context context) {
		ctx=context;
	}

	// name as myFiler.getFileList(MyListFrag.ACTIVITIES,false) lists it, without extension
	public void openPdf(String name) {
		open("activities/"+name+".pdf");
	}

	public void openHelp() {
		open("help.pdf");
	}

	// A viewer cannot read the assets, so the PDF is copied to the app's external files dir first.
	private void open(String asset) {
		// Only the last path part is kept, so activities/Temperature walk.pdf becomes Temperature
		// walk.pdf in the external files dir. A later copy with the same name overwrites it.
		File f=new File(ctx.getExternalFilesDir(null),new File(asset).getName());
		try {
			InputStream in=ctx.getAssets().open(asset);
			OutputStream out=new FileOutputStream(f);
			byte[] buf=new byte[4096];
			int n;
			while ((n=in.read(buf))>0) out.write(buf,0,n);
			in.close();
			out.close();
		} catch (IOException e) {
			Log.d("FilerLog",String.format("pdf copy failed: %s",asset));
			return;
		}
		Intent view=new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.fromFile(f),"application/pdf");
		// The toast takes the place of the chooser when no installed activity accepts a PDF view
		// intent.
		if (ctx.getPackageManager().queryIntentActivities(view,0).isEmpty()) {
			Toast.makeText(ctx,R.string.please_install_an_app_to_view_pdf_file,Toast.LENGTH_LONG).show();
			return;
		}
		ctx.startActivity(Intent.createChooser(view,ctx.getString(R.string.pdf_viewer)));
	}
}
