/*
 * Writes an experiment as comma-separated text to a file supplied by myFiler: one header row, then
 * one row per sample with its time first. It then offers the file through a send chooser. A write
 * failure is logged and nothing is offered.
 */
package com.pelvedex.globilab.filer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.pelvedex.datahub.R;
import com.pelvedex.globilab.data.ExperimentData;
import com.pelvedex.globilab.data.OneSensorExpData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes an experiment to DCIM/Globilab/expdata.csv and offers the file to other apps.
 */
public class CSVHandler {

	private Context ctx;

	public CSVHandler(Context context) {
		ctx=context;
	}

	public void export(ExperimentData expData) {
		File file=new myFiler(ctx).getTempCSVFile();
		try {
			FileWriter out=new FileWriter(file);
			out.write(ctx.getString(R.string.time)+" "+ctx.getString(R.string._s_));
			// Fitted curves are not samples, so they get no column.
			for (int j=0; j<expData.nSens; j++) {
				OneSensorExpData sens=expData.getSensData(j);
				// Every data row below uses the same isReg() test, which keeps the header and the
				// values in the same columns.
				if (!sens.isReg()) out.write(","+sens.name+" ["+sens.unit+"]");
			}
			out.write("\n");
			for (int i=0; i<expData.nSamp(); i++) {
				out.write(String.valueOf(expData.getT(i)));
				for (int j=0; j<expData.nSens; j++) {
					if (!expData.getSensData(j).isReg()) {
						// a value written with a decimal comma is quoted, so it stays one column
						String v=expData.getFormattedY(j,i);
						// For example, under a German locale the value 24,7 is written as "24,7".
						out.write(","+(v.contains(",") ? "\""+v+"\"" : v));
					}
				}
				out.write("\n");
			}
			out.close();
		} catch (IOException e) {
			Log.d("FilerLog",String.format("csv export failed: %s",e.getMessage()));
			// Returning here means no chooser appears for a partly written file.
			return;
		}
		Intent send=new Intent(Intent.ACTION_SEND);
		send.setType("text/csv");
		send.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(file));
		ctx.startActivity(Intent.createChooser(send,ctx.getString(R.string.action_export)));
	}
}
