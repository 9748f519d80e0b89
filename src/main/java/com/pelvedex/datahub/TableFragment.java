/*
 * Shows experiment samples as a scrolling table with a header row ("#", time, and up to six sensor
 * columns) above a ListView. The list holds one empty Bundle per displayed sample. The adapter
 * ignores the Bundle contents and reads each cell's text from expData using the row position, so
 * only the list's length matters. Call updateTable only after onCreateView has set view, listView
 * and tableAdapter and after expData has been assigned. The hosting activity must implement
 * OnFragmentInteractionListener.
 */
package com.pelvedex.datahub;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvedex.globilab.data.ExperimentData;
import com.pelvedex.globilab.device.Sensors;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TableFragment#newInstance} factory method to
 * create an instance of this fragment.
 * 
 * A Fragment which displays the live data in a table
 */
public class TableFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public ExperimentData expData;
    /**
     * Column view ids in sensor order: sensor i goes to column i, in both the header and each row,
     * so at most six sensors are shown.
     */
    private final int[] cellId =
    	new int[]{R.id.table_s1,R.id.table_s2,R.id.table_s3,R.id.table_s4,R.id.table_s5,R.id.table_s6};
    private TableAdapter tableAdapter=null;
    private ArrayList<Bundle> rowsList=null;
    private ListView listView=null;
    /**
     * These defaults are for large screens; onCreate lowers them to 15 and 12 on small or normal
     * screens.
     */
    private int fontSize=16;
    private int gpsFontSize=15;
    View view=null;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TableFragment.
     */
    public static TableFragment newInstance(String param1, String param2) {
        TableFragment fragment = new TableFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public TableFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // The same list instance is later handed to TableAdapter, so adding to or clearing it in
        // updateTable changes what the ListView shows once notifyDataSetChanged runs.
        rowsList=new ArrayList<Bundle>(15);
        final int screenLayout = getResources().getConfiguration().screenLayout;
        // The mask keeps only the screen-size bits of screenLayout, so they can be compared with
        // the SIZE_* constants.
        int size = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        if ((size == Configuration.SCREENLAYOUT_SIZE_SMALL) ||
        	(size == Configuration.SCREENLAYOUT_SIZE_NORMAL))
        {
    		gpsFontSize=12;
    		fontSize=15;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	view = inflater.inflate(R.layout.fragment_table, container, false);
    	final TextView indexTitle = (TextView)view.findViewById(R.id.table_index);
    	indexTitle.setTextSize(24);
    	indexTitle.setText("#");
    	final TextView timeTitle = (TextView)view.findViewById(R.id.table_time);
    	timeTitle.setTextSize(16);
    	timeTitle.setText(getString(R.string.time)+"\n"+getString(R.string._s_));
    	timeTitle.setGravity(Gravity.CENTER);
    	listView = (ListView)view.findViewById(R.id.table_list);
    	// Clearing here starts a recreated view with an empty table; the rows are rebuilt on the
    	// next updateTable call.
    	rowsList.clear();
    	tableAdapter = new TableAdapter(getActivity(), rowsList);
    	listView.setAdapter(tableAdapter);

        return view;
    }

    
    /**
     * Rewrites the header titles, then resizes rowsList to match the number of samples and
     * refreshes the list.
     */
    public void updateTable(){
    	if(rowsList!=null)
    	{
    		for(int i=0;i<cellId.length;i++)
    		{
    			TextView title = (TextView)view.findViewById(cellId[i]);
    			// Columns past the number of sensors get empty headers, so titles left over from
    			// an earlier experiment with more sensors disappear.
    			if(i<expData.nSens)
    			{
        			title.setTextSize(16);
    				title.setText(expData.getSensData(i).nameAndUnit);
    				title.setGravity(Gravity.CENTER);
    			}
    			else
    				title.setText("");
    		}

    		// The table is capped at 1000 rows: 1500 samples give 1000 rows. With 50 rows and 3
    		// samples the list is cleared and refilled to 3. With 10 rows and 12 samples, 2
    		// placeholders are appended.
    		int nLines=Math.min(1000,expData.nSamp());
    		if(nLines<rowsList.size())
    			rowsList.clear();
    		while(nLines>rowsList.size())
    		{
    			//add new empty row
    			rowsList.add(new Bundle());
    		}

    		tableAdapter.notifyDataSetChanged();
    		// During live acquisition the list follows the newest sample by scrolling to the last
    		// row.
    		if(expData.online)
    			listView.smoothScrollToPosition(nLines-1);
    	}
    }
    /**
     * Scrolls the table back to its first row.
     */
    public void revert()
    {
    	listView.smoothScrollToPosition(0);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here, with a message naming the
            // activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes onButtonPressed do nothing once the fragment is detached.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
    
	//###################################################
	//###################################################
	//Adapter for List View
	//###################################################
	//###################################################
	private class TableAdapter extends ArrayAdapter<Bundle> {
		private final Context ctx;
		private final String[] values=null;
		private final ArrayList<Bundle> rows;
	  /**
	   * ArrayAdapter uses rows as its backing list, so its item count follows rowsList.
	   */
	  public TableAdapter(Context context, ArrayList<Bundle> rows) {
	    super(context, R.layout.row_of_table, rows);
	    this.rows = rows;
	    this.ctx=context;
		Log.d("Yuvalal",String.format("new Table adapter, %d items",rows.size()));
	  }
	
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    View v=convertView;
	    if(v==null)
	    {
	    	LayoutInflater vi=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	v=vi.inflate(R.layout.row_of_table, parent,false);
	    }
	    //get the data 
	    final Bundle b=rows.get(position);
	    // Bundles are only placeholders; a null entry leaves the row as inflated or recycled.
	    if(b==null)
	    	return v;
	    //fill the row's cells from the experiment data
		final TextView index=(TextView)v.findViewById(R.id.table_index);
		if(index!=null)
			index.setText(String.format("%d",position));
		
		final TextView time=(TextView)v.findViewById(R.id.table_time);
		if(time!=null)
			time.setText(expData.getFormattedT(position));	

		for(int i=0;i<cellId.length;i++)
		{
			final TextView val = (TextView)v.findViewById(cellId[i]);
			if(i<expData.nSens)
			{
				// Latitude/longitude sensors get the smaller GPS font size, and all other sensors
				// get the normal size.
				if(Sensors.isLatLong(expData.getSensData(i).sensID))
				{
					val.setTextSize(gpsFontSize);
				}
				else
				{
					val.setTextSize(fontSize);
				}
	
				if (val!=null)
					val.setText(expData.getFormattedY(i,position));
				else
				{
					val.setText("");				
				}
			}
			else
			{
				// Unused columns are blanked and their font reset, because a recycled row may
				// still hold a previous experiment's values or its GPS font size.
				val.setText("");
				val.setTextSize(fontSize);			
			}
		}
		    
	    return v;
	  }
	  
	}

}
