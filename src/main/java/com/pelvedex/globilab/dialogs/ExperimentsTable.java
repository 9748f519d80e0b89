/*
 * Shows a dialog that lists experiment records as a table and reports the tapped row to the
 * hosting GlobiLab activity. Callers append one Bundle per experiment through addOneExperiment
 * before the dialog is built. onCreateDialog inflates the header row, sizes its text by screen
 * size and binds the list to the inner adapter, which draws each Bundle as one row of text and up
 * to six sensor icons. A row tap calls onDownloadExpSelection with a 1-based position and
 * dismisses. Every dismissal clears the activity's gettingExperimentsTable flag.
 */
package com.pelvedex.globilab.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvedex.datahub.GlobiLab;
import com.pelvedex.datahub.R;

import java.util.ArrayList;

public class ExperimentsTable extends DialogFragment {
	
	private ExperimentAdapter expAdapter = null;
	/**
	 * One Bundle per row, read through the keys dateTime, samples, rateName and sensorIcons; this
	 * same list object is handed to the adapter.
	 */
	private ArrayList<Bundle> expList = null;

	/**
	 * The list exists from construction, so rows can be added before onCreateDialog and appear
	 * when the table is first built.
	 */
	public void addOneExperiment(Bundle b){
		expList.add(b);	
	}
	
	
	public ExperimentsTable(){
		expList = new ArrayList<Bundle>();
	}
	
	/**
	 * Icon slots of a row in display order; getView fills them from index 0, so a row shows at
	 * most six sensor icons.
	 */
	private int[] imageViews = {R.id.exp_icon1, R.id.exp_icon2, R.id.exp_icon3, R.id.exp_icon4, R.id.exp_icon5, R.id.exp_icon6};
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	int screenLayout;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set Title
        builder.setTitle(R.string.choose_experiment);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.experiment_table, null);
        screenLayout = getResources().getConfiguration().screenLayout;
		// Masking keeps only the size bits, and the size constants rise from small to xlarge, so
		// the test below picks 16 for every size under xlarge and keeps 24 for xlarge.
		screenLayout = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		float headerSize = 24;
		if(screenLayout <Configuration.SCREENLAYOUT_SIZE_XLARGE){ // smaller than xlarge screen size
			headerSize = 16;
		}
		
		
		TextView titleTime = (TextView) v.findViewById(R.id.exp_time);
		titleTime.setTextSize(headerSize);
		titleTime.setText(R.string.time);
		
		TextView titleSampl = (TextView) v.findViewById(R.id.exp_samples);
		titleSampl.setTextSize(headerSize);
		titleSampl.setText(R.string.samples);
		
		TextView titleRate = (TextView) v.findViewById(R.id.exp_rate);
		titleRate.setTextSize(headerSize);
		titleRate.setText(R.string.rate);
		
		TextView titleSensors = (TextView) v.findViewById(R.id.exp_sensors);
		titleSensors.setTextSize(headerSize);
		titleSensors.setText(R.string.sensors);
        
        
        builder.setView(v);
        
        
        ListView listview = (ListView)v.findViewById(R.id.experiment_table);
        // Here we are creating our list adapter by passing the ArrayList
        // of experiments into the adapter.
        expAdapter = new ExperimentAdapter(v.getContext(), R.layout.row_setup_sensor, expList);
        
        listview.setAdapter(expAdapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				Log.i("DialogLog", "I Clicked on Row " + position + " and it worked!");
				GlobiLab callingActivity = (GlobiLab) getActivity();
				// Positions are 0-based while the activity receives them shifted by one, so the
				// first row sends 1.
				callingActivity.onDownloadExpSelection(position + 1);
				ExperimentsTable.this.dismiss();
			}
        });

        Dialog d = builder.create();
        // A touch outside cancels the dialog, which still ends in onDismiss and so still clears
        // the activity flag.
        d.setCanceledOnTouchOutside(true);
        
        return d;
    }

    
	
   @Override
	public void onResume() {

		   super.onResume();
	   // Runs on every resume, so the window is re-centred each time the dialog comes back.
	   final Window window = getDialog().getWindow();
	   window.setGravity(Gravity.CENTER);
	}
   
	@Override
	public void onDismiss(DialogInterface d) {
		super.onDismiss(d);
		((GlobiLab)getActivity()).gettingExperimentsTable = false;
	}   
   
   @Override
   public void onStart() {
   	super.onStart();    

       if (getDialog() != null)
       {
    	   // Scales 650 by GlobiLab.logicalDensity and rounds up, e.g. a density of 1.5 gives 975
    	   // pixels; height follows the content.
    	   int dialogWidth = (int) Math.ceil(650 * GlobiLab.logicalDensity);
    	   getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
       }   
   }

   private class ExperimentAdapter extends ArrayAdapter<Bundle> {

       private ArrayList<Bundle> items;

       public ExperimentAdapter(Context context, int textViewResourceId, ArrayList<Bundle> items) {
               super(context, textViewResourceId, items);
               this.items = items;
       }
       
       
       @Override
		public View getView(int position, View convertView, ViewGroup parent) {
               View v = convertView;
               // A recycled row view is reused as is, so every field below must be set again or it
               // keeps the previous row's values.
               if (v == null) {
                   LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                   v = vi.inflate(R.layout.row_exp_table, null);
               }
               Bundle b = items.get(position);
               if (b != null) {
	                   TextView time = (TextView) v.findViewById(R.id.exp_time);
	                   if (time != null) {
	                         time.setText(b.getString("dateTime"));
	                   }
	                   TextView samp = (TextView) v.findViewById(R.id.exp_samples);
	                   if (samp != null) {
	                         // Bundle.getInt yields 0 when the key is absent, so a record without
	                         // a sample count shows 0.
	                         samp.setText(String.format("%d", b.getInt("samples")));
	                   }
	                   TextView rate = (TextView) v.findViewById(R.id.exp_rate);
	                   if (rate != null) {
	                         rate.setText(b.getString("rateName"));
	                   }
	                   // Drawable resource ids, one per sensor; when the key is absent this is
	                   // null, size() throws, and the catch leaves the icons as the recycled view
	                   // had them.
	                   ArrayList<Integer> sensIcons = b.getIntegerArrayList("sensorIcons");
	                   
	                   try{
	                	   Drawable image;
	                	   Resources res = getResources();
	                   
	                   for(int i = 0 ; i < 6 ; i++){
	                	   ImageView imageView = (ImageView) v.findViewById(imageViews[i]);
	                	   // With three ids, slots 0 to 2 get drawables and turn visible, and
	                	   // slots 3 to 5 turn INVISIBLE, which keeps their space in the row.
	                	   if(i < sensIcons.size()){
	                		   image = res.getDrawable(sensIcons.get(i));
	                		   imageView.setImageDrawable(image);  
	                		   imageView.setVisibility(View.VISIBLE);
	                	   }else{
	                		   imageView.setVisibility(View.INVISIBLE);
	                	   }
	                   	   }
	                   }
	                   catch (Exception e) { 
	            			e.printStackTrace();
	            		}
               }
               return v;
       }
   }
}
