/*
 * Builds a single-choice list dialog whose title and optional extra button depend on a type code.
 * setType must run before the dialog is created: it stores the context, the type and the option
 * strings and picks the title. Tapping an item dismisses the dialog and passes the item index and
 * the type to GlobiLab.onListSelection. Experiment lists can add a positive button that calls
 * doOpenDlg(true) on the activity.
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

import com.pelvedex.datahub.GlobiLab;
import com.pelvedex.datahub.LineGraphFragment;
import com.pelvedex.datahub.R;

import java.util.ArrayList;

@SuppressLint("NewApi") public class MyListFrag extends DialogFragment {
	/**
	 * Type codes go back with every selection, so one activity handler can tell which list the
	 * index belongs to.
	 */
	public static final int ACTIVITIES = 1;
	public static final int EXPERIMENTS_GLOBI = 2;
	public static final int EXPERIMENTS_USER = 3;
	public static final int SENSORS_MAP = 4;
	public static final int SENSORS_BAR = 5;
	public static final int FIT_TYPE = 6;
	
	public int res;
	int type;
	
	private Context ctx;
	public MyListFrag(){
		super();
		// Type 0 matches no case, so the title stays null until setType runs.
		type = 0;
		res = -1;
	}
	
	private LineGraphFragment.OnFragmentInteractionListener mListener;
	
    String[] optionsArray;
    private ArrayList<String> optionsList;
    String title;
    String switchText;
    boolean addSwitch;
	
    public void setType(Context c, int type, String[] list,boolean useListSwitch ){
    	ctx = c;
    	this.type = type;
    	
    	switch(type){
    		case ACTIVITIES:
    			title = ctx.getString(R.string.globilab_activities);
    			// The brandWard flag swaps in a different title string.
    			if(GlobiLab.brandWard)
    				title = ctx.getString(R.string.datahub_activities);
    			break;
    		case EXPERIMENTS_GLOBI:
    			title = ctx.getString(R.string.experiments_gallery);
    			switchText = ctx.getString(R.string.show_my_experiments);
    			// The gallery shows the switch button only when the caller asks; the user list
    			// always gets it.
    			addSwitch = useListSwitch;
    			break;
    		case EXPERIMENTS_USER:
    			title = ctx.getString(R.string.my_experiments);
    			switchText = ctx.getString(R.string.show_experiments_gallery);
    			addSwitch = true;
    			break;	
    		case SENSORS_MAP:
    		case SENSORS_BAR:
    			title = ctx.getString(R.string.select_sensor);
    			break;
    		case FIT_TYPE:
    			title = ctx.getString(R.string.select_curve_fit_type);
    			break;
    	}
    	// Item indexes reported on a click are positions in this array.
    	optionsArray = list;
    }
    
    public void setType(Context c, int type, String[] list ){
    	setType(c,type,list,false);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title)
               .setItems(optionsArray, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       // The 'which' argument contains the index position
                       // of the selected item
                	   dialog.dismiss();
                	   GlobiLab callingActivity;
                	   callingActivity = (GlobiLab) getActivity();
                	   callingActivity.onListSelection(which,type);
                	}
                });
        if(addSwitch)
        	builder.setPositiveButton(switchText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Log.d("DialogLog", switchText);
					((GlobiLab)getActivity()).doOpenDlg(true);
				}
			});
        
        Dialog d = builder.create();
        d.setCanceledOnTouchOutside(true);
        
        return d;
    }
}
