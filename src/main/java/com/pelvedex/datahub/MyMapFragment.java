package com.pelvedex.datahub;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvedex.globilab.data.ExperimentData;
import com.pelvedex.globilab.data.OneSensorExpData;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MyMapFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MyMapFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyMapFragment extends SupportMapFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public boolean shown=false;
    public int activeSens=0;

    private Paint sensTextPaint=new Paint();
    private Paint tickTextPaint=new Paint();
    
    private String mParam1;
    private String mParam2;
    private GoogleMap gMap=null;
    private OnFragmentInteractionListener mListener;
    private View rootView;
    ExperimentData expData=null;
    

    public MyMapFragment() {
    	sensTextPaint.setColor(0xff000000);
    	sensTextPaint.setAntiAlias(true);
    	sensTextPaint.setTextAlign(Paint.Align.LEFT);
    	sensTextPaint.setTextSize(24);
    	
    	tickTextPaint.setColor(0xff000000);
    	tickTextPaint.setAntiAlias(true);
    	tickTextPaint.setTextAlign(Paint.Align.CENTER);
    	tickTextPaint.setTextSize(12);
    	
    	gMap=null;
    	expData=null;

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MyMapFragment.
     */
    public static MyMapFragment newInstance(String param1, String param2) {
        MyMapFragment fragment = new MyMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // May return null if the map is not ready yet; onResume tries again.
        gMap=getMap();
    }
    
    
    @Override
    public void onResume(){
    	super.onResume(); 
        if(gMap==null){
        	Log.d("DevLog","MapFragment.Resume:  Map handle is NULL");
        	// Looks up the map fragment by R.id.mapFrag through the activity's fragment manager.
        	SupportMapFragment mySupportMapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.mapFrag);
        	gMap=mySupportMapFragment.getMap();
        }
        if(gMap!=null){
        	Log.d("DevLog","MapFragment.Resume: Map handle exists");
        	gMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
    }

    /**
     * Maps val linearly so minVal lands on the bottom row and maxVal on row 0. With min 0, max
     * 100, val 25 and height 500, the row is 375. Equal min and max give NaN or infinity.
     */
    private float valToRow(float minVal, float maxVal, float val, int height){
    	return height-height*(val-minVal)/(maxVal-minVal);
    }
 
    /**
     * HSV hue runs from 270 at the minimum value to 0 at the maximum.
     */
    private final float minCol=270;
    private final float maxCol=0;
    
    private void drawColorMap(String SensorName, float minVal, float maxVal){
    	ImageView colorDisplay=(ImageView) rootView.findViewById(R.id.colorMap);
    	int h=colorDisplay.getHeight();
    	// Before layout the view size is 0, so a 50x500 bitmap is drawn instead.
    	if(h==0) h=500;
    	int w=colorDisplay.getWidth();
    	if(w==0) w=50;
    	Bitmap bm=Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
    	float col[]=new float[3]; // color of pixel
    	// Saturation and value stay at 1; only the hue in col[0] changes.
    	col[0]=1; col[1]=1; col[2]=1;
    	Canvas c=new Canvas(bm);
    	Paint p=new Paint();
    	for(int row=0; row < h; row++){
    		// Row 0 gets hue maxCol and the bottom row approaches minCol, matching valToRow.
    		col[0]= minCol + ((float)(h-row))*(maxCol-minCol)/(float)h;
    		p.setColor( Color.HSVToColor(col) );
    		c.drawLine(0, row, w, row, p);
    	}
    	Rect bounds=new Rect(); //rect to store text dimensions
    	float [] tickSteps={0.1f,0.2f,0.5f,1.0f,2.0f,5.0f,10.0f,20.0f,50.0f,100.0f,200.0f,500.0f,1000.0f,2000.0f,
    			5000.0f,10000.0f};
    	int i=0;
    	float valRange=maxVal-minVal;
    	while(i < tickSteps.length-1 && (valRange / tickSteps[i]) >7) ++i;
    	float tick=tickSteps[i];
    	// Labels are kept 2% of the range inside each end and snapped to tick multiples. With min
    	// 0 and max 35: highVal 30, lowVal 5.
    	float highVal=(float)( Math.floor( (maxVal-valRange*0.02)  /tick) *tick);
    	float lowVal= (float)(  Math.ceil(  (minVal+valRange*0.02) /tick) *tick );
    	Log.d("DevLog", String.format("minVal=%f maxVal=%f tick=%f lowVal=%f highVal=%f", minVal, maxVal, tick, lowVal, highVal));

    	sensTextPaint.getTextBounds(SensorName, 0, SensorName.length(), bounds);
    	// The name is drawn rotated 90 degrees, so its height sets x and its width sets y.
    	float x= (w-bounds.height())/2, y= (h-bounds.width())/2;
    	// up and down bound the name's vertical span plus 20 px. Tick marks are not drawn inside
    	// this span.
    	float up= (h-bounds.width())/2-20;
    	float down= (bounds.width()+h)/2+20;
    	c.rotate(90, x, y);
    	c.drawText(SensorName, x, y, sensTextPaint);
    	c.rotate(-90,x,y);
    	float val=lowVal;
    	while(val<=highVal){
    		y=valToRow(minVal, maxVal, val, h);
    		if(y<up || y>down){
    			c.drawLine(0, y, w-10, y, sensTextPaint);
    			// Labels are rounded to whole numbers, so ticks below 1 show rounded values.
    			String text=String.format("%.0f", val );
    			Log.d("DevLog", String.format("text=%s l=%d", text,text.length()));
    	    	tickTextPaint.getTextBounds(text, 0, text.length(), bounds);
    			c.drawText(text, w/2, y+bounds.height()+5, tickTextPaint);
    		}
    		val += tick;
    	}
    	colorDisplay.setImageBitmap(bm);

    }
    private void drawColorMap(String sensorName){
    	
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        rootView=inflater.inflate(R.layout.fragment_my_map, container, false);
        return rootView;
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
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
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
    
    public void test(){
    	if(gMap==null)
    		Log.d("DevLog","Map:test() -- map not ready");
    }
    
    /**
     * Redraws using the last sensor index passed in.
     */
    public void updateMapFromData(){ //load map info with last active sensor
    	updateMapFromData(activeSens);
    }
    
    public void updateMapFromData( int ind){
    	// Does nothing until the map handle exists. expData must be non-null here.
    	if(gMap != null){
	    	activeSens=ind;
	    	// Removes markers from the previous draw.
	    	gMap.clear();
	    	Log.d("DevLog",String.format("hasGPS %s", expData.hasGPS() ? "true" : "false" ));
	    	if(!expData.hasGPS()) return;
	    	OneSensorExpData dataSens=expData.getSensData(ind);
	    	OneSensorExpData latSens=expData.getSensData(expData.gpsLatSens);
	    	OneSensorExpData longSens=expData.getSensData(expData.gpsLongSens);
	    	float minVal=(float)dataSens.getMinVal();
	    	float maxVal=(float)dataSens.getMaxVal();
	    	drawColorMap(expData.getSensData(ind).name,minVal,maxVal);
	    	// a fit's points are not the GPS samples: draw no more than there are GPS samples
	    	int nSamp=Math.min(expData.nSamp(ind),expData.nSamp(expData.gpsLatSens));
			if(nSamp==0) return;
			// One 14x14 bitmap is reused. Each marker takes a descriptor made from its current
			// pixels.
			Bitmap bm=Bitmap.createBitmap(14,14, Bitmap.Config.ARGB_8888);
	    	float col[]=new float[3]; // color of pixel
	    	col[0]=1; col[1]=1; col[2]=1;
	    	Canvas c=new Canvas(bm);
	    	Paint p=new Paint();
	    	p.setColor(Color.BLACK);
	    	// A black circle offset from the coloured one leaves a dark rim toward the lower
	    	// right.
	    	c.drawCircle(8,8,6,p);
	    	LatLngBounds.Builder builder=new LatLngBounds.Builder();
			for(int i=0; i< nSamp; i++){    // iterate through the data and draw it
				double longVal=longSens.rawY(i);
				double latVal=latSens.rawY(i);
				double dataVal=dataSens.rawY(i);
				String formattedVal=expData.getFormattedY(ind, i);
		    	if (longVal==0 && latVal==0)      //do not show points with zero information (GPS failure)
		    		continue;
	    		// Same hue scale as the colour bar. With min 10, max 30 and value 20, the hue is
	    		// 135; a sensor whose samples are all equal takes the scale's first hue.
	    		col[0]= maxVal>minVal ? minCol + (float)(dataVal-minVal)*(maxCol-minCol)/(maxVal-minVal) : minCol;
	    		p.setColor( Color.HSVToColor(col) );
	    		c.drawCircle(6,6,6,p);
	    		BitmapDescriptor bmD=BitmapDescriptorFactory.fromBitmap(bm);
	    		gMap.addMarker(new MarkerOptions().position(new LatLng(latVal, longVal)).title(formattedVal+" "+dataSens.unit).icon(bmD));
				builder.include(new LatLng(latVal,longVal));
			}
	    	int padding = 20; // offset from edges of the map in pixels
	        // build() throws IllegalStateException when no point was included, for example when
	        // all samples are at 0,0. The camera then stays put.
	        try{
	        	LatLngBounds bounds = builder.build();
	        	CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
	        	gMap.animateCamera(cu);
	        }catch(IllegalStateException e){
	        	e.printStackTrace();
	        }

    	}
    }

}
