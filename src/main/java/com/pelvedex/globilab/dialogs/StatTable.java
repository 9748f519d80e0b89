/*
 * Shows a statistics table with one row per sensor holding minimum, maximum, average and standard
 * deviation, and a header with the sample count and sampling rate. setStat must run before the
 * dialog is created, giving the row Bundles, the device and a context. The first Bundle alone
 * supplies the header's num and rate values, so the list must not be empty. onStart sets the
 * dialog height from the row count. A row tap passes position plus one to onDownloadExpSelection
 * and dismisses, as the experiments table does.
 */
package com.pelvedex.globilab.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvedex.datahub.GlobiLab;
import com.pelvedex.datahub.R;
import com.pelvedex.globilab.device.GlobiDevice;

import java.util.ArrayList;

public class StatTable extends DialogFragment {
	
	private Context ctx;
	private StatAdapter statAdapter = null;
	private ArrayList<Bundle> statList = null;
	private GlobiDevice _dev;
	
	
	public void setStat(ArrayList<Bundle> s,GlobiDevice dev, Context ctx){
		// s.size() is read here, so a null list throws at this call.
		Log.d("DialogLog", String.format("got Stat. length=%d", s.size()));
		statList = s;
		_dev = dev;
		this.ctx = ctx;
		
	}
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Set Title
        builder.setTitle(R.string.experiment_statistics);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.stat_table, null);
		float headerSize = 24;
		// GlobiLab.screenLayout is compared against SCREENLAYOUT_SIZE_XLARGE: anything below it
		// gets 16-point headers, xlarge and above keep 24.
		if(GlobiLab.screenLayout <Configuration.SCREENLAYOUT_SIZE_XLARGE){ // smaller than xlarge screen size
			headerSize = 16;
		}
		TextView title = (TextView) v.findViewById(R.id.stat_sensor);
		title.setTextSize(headerSize); 
		title.setText(R.string.sensor);
		title.setTypeface(null, Typeface.BOLD);
		
		title = (TextView) v.findViewById(R.id.stat_min);
		title.setTextSize(headerSize); 
		title.setText(R.string.minimum);
		title.setTypeface(null, Typeface.BOLD);
		
		title = (TextView) v.findViewById(R.id.stat_max);
		title.setTextSize(headerSize); 
		title.setText(R.string.maximum);
		title.setTypeface(null, Typeface.BOLD);
		
		title = (TextView) v.findViewById(R.id.stat_average);
		title.setTextSize(headerSize); 
		title.setText(R.string.average);
		title.setTypeface(null, Typeface.BOLD);
		
		title = (TextView) v.findViewById(R.id.stat_stdv);
		title.setTextSize(headerSize); 
		title.setText(R.string.standard_deviation);
		title.setTypeface(null, Typeface.BOLD);
		
		title = (TextView) v.findViewById(R.id.stat_samples);
		title.setTextSize(headerSize);
		// Reads statList.get(0), which throws on an empty list.
		title.setText(String.format(getActivity().getString(R.string._d_samples), statList.get(0).getInt("num")));
		
		title = (TextView) v.findViewById(R.id.stat_rate);
		title.setTextSize(headerSize);
		double dt = statList.get(0).getDouble("rate");
		// The rate key holds a time step, which the device turns into a string resource id for the
		// rate label.
		final int rateRes = _dev.dT2RateStringRes(dt); 
		String rateS = ctx.getString(rateRes);
		title.setText(String.format(getActivity().getString(R.string.rate_s), rateS));


        
        builder.setView(v);
        ListView listview = (ListView)v.findViewById(R.id.stat_table);
        statAdapter = new StatAdapter(v.getContext(), R.layout.row_stat_table, statList);
        listview.setAdapter(statAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				Log.i("DialogLog", "I Clicked on Row " + position + " and it worked!");
				GlobiLab callingActivity = (GlobiLab) getActivity();
				callingActivity.onDownloadExpSelection(position + 1);
				StatTable.this.dismiss();
			}
        });
        
        Dialog d = builder.create();
        d.setCanceledOnTouchOutside(true);
        return d;
    }
   @Override
	public void onResume() {
	   super.onResume();
	   final Window window = getDialog().getWindow();
	   window.setGravity(Gravity.CENTER);
	}
   
	@Override
	public void onDismiss(DialogInterface d) {
		super.onDismiss(d);
	}   
   @Override
   public void onStart() {
	   Log.d("DialogLog", String.format("StatTable: onStart"));

	   super.onStart();    
	   if (getDialog() != null){
		   float dpWidth = 550;
		   // 300 units plus 50 per row; four rows give 500, and a density of 1.5 makes that 750
		   // pixels.
		   float dpHeight = 300 + statList.size() * 50;
		   
		   // Xlarge screens widen the dialog from 550 to 800 units.
		   if (GlobiLab.screenLayout >= Configuration.SCREENLAYOUT_SIZE_XLARGE) // xlarge screen
			   dpWidth = 800;
		   
		   int dialogWidth = (int) Math.ceil(GlobiLab.logicalDensity  * dpWidth);
		   int dialogHeight = (int) Math.ceil(GlobiLab.logicalDensity * dpHeight);
		   getDialog().getWindow().setLayout(dialogWidth,dialogHeight);
	   }   
   }
   private class StatAdapter extends ArrayAdapter<Bundle> {

       private ArrayList<Bundle> items;

       public StatAdapter(Context context, int textViewResourceId, ArrayList<Bundle> items) {
               super(context, textViewResourceId, items);
               this.items = items;
       }
       
       
       @Override
		public View getView(int position, View convertView, ViewGroup parent) {
               View v = convertView;
               if (v == null) {
                   LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                   v = vi.inflate(R.layout.row_stat_table, null);
               }
               // A recycled view keeps its old text, and a null Bundle leaves every cell
               // unchanged.
               Bundle b = items.get(position);
               String format;
               if (b != null) {
	                   TextView sensorCell = (TextView) v.findViewById(R.id.stat_sensor);
	                   if (sensorCell != null) {
	                         sensorCell.setText(b.getString("sensor"));
	                   }
	                   // The prec key sets the decimal places, e.g. prec 2 gives "%.2f" and shows
	                   // 3.14159 as 3.14; an absent prec reads as 0 and gives whole numbers.
	                   format = "%." + b.getInt("prec") + "f"; 
	                   
	                   TextView valueCell = (TextView) v.findViewById(R.id.stat_min);
	                   if (valueCell != null) {
	                         // Bundle.getFloat yields 0.0 for an absent key, so a missing value
	                         // prints as zero in the chosen precision.
	                         valueCell.setText(String.format(format, b.getFloat("min")));
	                   }
	                   valueCell = (TextView) v.findViewById(R.id.stat_max);
	                   if (valueCell != null) {
	                         valueCell.setText(String.format(format, b.getFloat("max")));
	                   }
	                   valueCell = (TextView) v.findViewById(R.id.stat_average);
	                   if (valueCell != null) {
	                         valueCell.setText(String.format(format, b.getFloat("average")));
	                   }
	                   valueCell = (TextView) v.findViewById(R.id.stat_stdv);
	                   if (valueCell != null) {
	                         valueCell.setText(String.format(format, b.getFloat("stdv")));
	                   }
               }
               return v;
       }
   }
}
