/*
 * Lets the user pick the sensor and the gauge style, out of seven, that one meter slot shows. set
 * must run before the dialog is created: it stores the device, the tablet sensors, the
 * MetersFragment and the slot index, and reads the slot's current gauge type. onCreateDialog makes
 * seven buttons behave as one choice and fills a NumberPicker with sensor names, or a Spinner when
 * the layout has no picker. onDismiss sends the chosen list position and gauge type back through
 * modifyOneGauge.
 */
package com.pelvedex.globilab.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.pelvedex.datahub.GlobiLab;
import com.pelvedex.datahub.MetersFragment;
import com.pelvedex.datahub.R;
import com.pelvedex.globilab.device.DeviceSensors;
import com.pelvedex.globilab.device.GlobiDevice;
import com.pelvedex.globilab.device.Sensors;

import java.util.ArrayList;

@SuppressLint("NewApi") public class MeterSetup extends DialogFragment {
		
	private GlobiDevice _logger = null;
	private DeviceSensors _tablet = null;
	private NumberPicker np = null;
	
	public Context ctx;
	public MetersFragment meters;
	/**
	 * gaugeType indexes the gauge button arrays (0 to 6); index is the meter slot being edited.
	 */
	int gaugeType, index;
	final int nGaugeTypes = 7;
	
	public void set(Context c, GlobiDevice dev,DeviceSensors tab,MetersFragment meters , int index){
		_logger = dev;
		_tablet = tab;
		ctx = c;
		this.meters = meters;
		this.index = index;
		// Read here so onCreateDialog can show the slot's current style as the pressed button.
		gaugeType = meters.typeOfGaugeByIndex(index);
	}
	
	
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set Title
        builder.setTitle(R.string.meter_setup);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.fragment_meter_setup, null); 
        builder.setView(v);
        
        
        // Order matters: the position of a button in this array is the gauge type number stored in
        // gaugeType and sent to modifyOneGauge.
        final int gaugeButtons[] = {R.id.radio_meter_360,
        		R.id.radio_meter_180,R.id.radio_meter_bar_h,
        		R.id.radio_meter_bar_v,R.id.radio_meter_bulb_red,R.id.radio_meter_bulb_blue,
        		R.id.radio_meter_digital};
        
        final Button buttons[] = new Button[nGaugeTypes];
        
        for(int i = 0 ; i < nGaugeTypes ; i++)
        	buttons[i] = (Button) v.findViewById(gaugeButtons[i]);
        
        // gaugeType must lie in 0 to 6, or this index throws.
        buttons[gaugeType].setPressed(true);
        
        for(int i = 0 ; i < nGaugeTypes ; i++){
	        buttons[i].setOnTouchListener(new View.OnTouchListener() {			
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// only the touched gauge button stays pressed
					for(int j = 0 ; j < nGaugeTypes ; j++){
						buttons[j].setPressed(v == buttons[j]);
						if(v == buttons[j])
							MeterSetup.this.gaugeType = j;
					}
					// Returning true consumes the touch, so the button's own touch handling cannot
					// clear the pressed state set above.
					return true;
				}
			});
        }
                       
        
        ArrayList<Integer> sensID =  _logger.getSensors(true);
		// A tablet-only setup lists the tablet's sensors in place of the logger's.
		if(_logger.isTabletOnly())
			sensID = _tablet.getSensors();
		
		// Names keep the order of sensID, so picker position i names sensor sensID.get(i).
		String sensString[] = new String[sensID.size()];	
		for(int i =0 ; i < sensID.size() ; i++ ){
			sensString[i] =  Sensors.getName(sensID.get(i));
		}
		
		
		final Button done = (Button) v.findViewById(R.id.dismiss_meters);
		if(done != null)
			done.setOnClickListener(new View.OnClickListener() {
	       	    public void onClick(View v) {
	       	    	MeterSetup.this.dismiss();
	       	    }
	       	});
       
		np = (NumberPicker) v.findViewById(R.id.sensor_picker);
		if(np != null){
			np.setMinValue(0);
			np.setMaxValue(sensString.length-1);
			np.setDisplayedValues(sensString);
			// Blocks focus on the picker's text field, so a value can only be chosen by scrolling.
			np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			// Starts on the position the slot already uses.
			np.setValue(meters.posOfSensorByIndex(index));
			np.setMinimumWidth((int)Math.ceil(200 * GlobiLab.logicalDensity));
		}
		else{ // spinner
			Spinner sp = (Spinner) v.findViewById(R.id.sensor_spinner);	
			ArrayAdapter<String> adp = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1 , sensString);
			adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(adp);
			// The spinner always starts on the first sensor, not on the slot's current one.
			sp.setSelection(0);		
		}
        Dialog d = builder.create();
        d.setCanceledOnTouchOutside(true);
        
        return d;
    }
   
    @Override
    public void onDismiss(DialogInterface d) {
    	// np is null only when the layout has no sensor_picker, and then the selection is read
    	// from the spinner inside the dismissed dialog.
    	Log.d("DialogLog","my onDismiss");
    	super.onDismiss(d);
    	// Runs on every dismiss, including an outside touch. The picker (or spinner) value is a
    	// position in the shown list, not a sensor id.
    	meters.modifyOneGauge(index, np != null ? np.getValue()
    			: ((Spinner) ((Dialog) d).findViewById(R.id.sensor_spinner)).getSelectedItemPosition(), gaugeType);
    } 
    
    
    
    @Override
    public void onStart() {
    	super.onStart();    

        if (getDialog() != null){
        	
     	   
     	   
     	   
        	// 480 by 400 scaled units, rounded up; a density of 2 gives 960 by 800 pixels.
        	int dialogWidth = (int) Math.ceil(480 * GlobiLab.logicalDensity);
        	int dialogHeight = (int) Math.ceil(400 * GlobiLab.logicalDensity);
     	   
     	   
     	   
        	getDialog().getWindow().setLayout(dialogWidth,dialogHeight);
        }   
    }

}
