package com.pelvedex.datahub;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvedex.globilab.device.DeviceSensors;
import com.pelvedex.globilab.device.GlobiDevice;
import com.pelvedex.globilab.device.Sensors;
import com.pelvedex.globilab.dialogs.MeterSetup;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MetersFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MetersFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class MetersFragment extends Fragment {
    /**
     * Argument keys used by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public boolean shown = true;
    private Timer t = null;
	public int nMeters=2;

    WebView myWebView = null;
    private oneGaugeInfo[] gauges=null;
    private boolean inSetup = false;
    /**
     * These values index gaugeNames, so the constants and the array must stay in the same order.
     */
    public final int GAUGE360=0;
    public final int GAUGE180=1;
    public final int BAR_H=2;
    public final int BAR_V=3;
    public final int BULB_RED=4;
    public final int BULB_BLUE=5;
    public final int DIGITAL=6;
    public final String[] gaugeNames={"radial","gauge","bar","linear","redbulb","bluebulb","display"};

    /**
     * One gauge slot: the sensor ID, its position in the device's sensor list, and the gauge type.
     */
    public class oneGaugeInfo{
    	public int sensID,posInDevice,gaugeType;
    	public oneGaugeInfo(int s, int pos, int type){
    		sensID=s; posInDevice=pos; gaugeType=type;
    	}
    }
    
  //return device position of sensor associated with the i-th gauge
    public int posOfSensorByIndex(int i){
    	// i must be 0..5, and gauges is null until onCreate has run.
    	return gauges[i].posInDevice;
    }
    
    //return gauge type of i'th gauge
    public int typeOfGaugeByIndex(int i){
    	Log.d("DevLog",String.format("get Guage(%d) type",i));
    	return gauges[i].gaugeType;
    }
    
    
    Context ctx=null;
	GlobiDevice logger=null;
	DeviceSensors tablet=null;
	MetersFragment thisFrag=null;
	
    private String mParam1;
    private String mParam2;

    public class JavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void JSDebug(String dbgText) {
            Log.d("JS", "JSDebug=" + dbgText);
        }
        @JavascriptInterface
        public void gaugeTouched(int gaugeIndex) {
        	// While inSetup is true, timer ticks are not passed to the listener. modifyOneGauge
        	// clears it one second later.
        	inSetup=true;
		    Log.d("DevLog", "ID Message="+gaugeIndex);
		    MeterSetup choose=new MeterSetup();
		//pass params to chooser
            choose.set(ctx,logger,tablet,thisFrag,gaugeIndex);
            choose.show(getChildFragmentManager(), "meterSetup");
        }
        
        @JavascriptInterface
        public int nOnInit(){
        	// Local value that shadows the field. Screens up to SCREENLAYOUT_SIZE_LARGE get 2
        	// meters, larger screens get 6.
        	int nMeters=6;
        	if(GlobiLab.screenLayout <=Configuration.SCREENLAYOUT_SIZE_LARGE ){
        		nMeters=2;
        	}
        	return nMeters;
        }
        
        @JavascriptInterface
        public void debug(String msg){
        	Log.d("JS", String.format("JS: %s", msg));
        }
    }
    
    private OnFragmentInteractionListener mListener;

    public MetersFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MetersFragment.
     */
    public static MetersFragment newInstance(String param1, String param2) {
        MetersFragment fragment = new MetersFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    
    public void set(Context ctxt, GlobiDevice gDev, DeviceSensors tDev){
    	ctx=ctxt;
    	logger=gDev;
    	tablet=tDev;
    	// Kept so the setup dialog can call back into this fragment.
    	thisFrag=this;

    }
    
    // update the meters in the JS backend according to the device resources
    public void updateDevice(boolean updateHTMLgauges){
    	String msg="";
    	// Returns without doing anything until both set() and onCreate have run.
    	if(logger==null || gauges ==null) return;
    	ArrayList<Integer> sensID=logger.getSensors(true);
    	// Preferred sensor ID for each of the six gauge slots.
    	Integer [] mID={30,29,21,2,20,26};
    	// Fallback IDs are tried in order. altInd is shared across slots, so each fallback is
    	// tried at most once overall.
    	Integer [] mID2={12,18,23,15,251,250,251,252,253,254}; //alternate id used as default
    	// Entries index gaugeNames, for the HTML gauges and for gauges[].
    	Integer [] mType={GAUGE360,BAR_V,BAR_H,GAUGE360,DIGITAL,GAUGE360 }; //default gauge type according to sensor
    	if( logger.isTabletOnly() ){ //use all tablet sensors for display
    		// In tablet-only mode slot 4 shows a radial gauge instead of a digital one.
    		mType[4]=GAUGE360;
    		sensID=tablet.getSensors();
    		for(int i=0;i<6;++i){
    			// Slots wrap around the tablet sensors. With 4 sensors, slots 4 and 5 show
    			// positions 0 and 1. At least one tablet sensor is required.
    			int pos=i % sensID.size();
    			mID[i]=sensID.get(pos);
    			gauges[i]=new oneGaugeInfo(mID[i], pos, mType[i]);
    		}
    	}else{  // load default gauges - if exist in device. otherwise substitute defaults
        	int altInd=0;
    		for(int i=0;i<6;++i){
    			int pos=logger.posOfSensID(mID[i], true);
				Log.d("DevLog",String.format("UpdateDevice. gauge %d: ID=%d sens=%s pos=%d", 
						i, mID[i],Sensors.getName(mID[i]),pos));
    			if(pos<0){  //try non-generic sensor from defaults
    				while (altInd < mID2.length ){
    					pos=logger.posOfSensID(mID2[altInd++], true);
    					if( pos>=0 ) break;
    				}
    				// If no fallback is present, the slot uses the first sensor in the list.
    				if(pos<0) pos=0;
    				// pos indexes the list from getSensors(true), so the slot takes that sensor's
    				// actual ID.
    				mID[i]=sensID.get(pos);
    				Log.d("DevLog",String.format("UpdateDevice. gauge %d: ---> ID=%d sens=%s pos=%d", 
    						i, mID[i],Sensors.getName(mID[i]),pos));

    			}
    			gauges[i]=new oneGaugeInfo(mID[i], pos, mType[i]);
    		}
    	}
    	if(updateHTMLgauges ){
        	msg="javascript:setAllMeters(";
	    	for(int i=0;i<6;++i){
	    		Bundle sData=Sensors.getSensorData(mID[i]);//get data of the n-th sensor to display
	    		// Seven values per gauge: type, name, unit, precision, min, max, typical. That
	    		// makes 42 arguments for six gauges. Decimal points, whatever the device's locale.
	    		msg += String.format(Locale.US, "'%s', '%s', '%s', %d, %f, %f, %f",
	    				gaugeNames[mType[i]], sData.getString("name"),sData.getString("unit"),
	    				sData.getInt("prec"),(float)sData.getDouble("min"),
	    				(float)sData.getDouble("max"),(float)sData.getDouble("typical") ); 
	    		// Separator between gauge groups, with none after the sixth.
	    		if(i<5) msg +=", " ;
	    	}
    	msg +=");" ;
	    	Log.d("DevLog",msg);
	        // Call with true only after onResume has created myWebView.
	        myWebView.loadUrl(msg);
    	}
    }
    
    /**
     * sensPos indexes the logger's sensor list, or the tablet's list in tablet-only mode.
     */
    public void modifyOneGauge(int index, int sensPos, int gaugeType){
    	ArrayList<Integer> s=logger.getSensors(true);
    	if(logger.isTabletOnly()){
    		s=tablet.getSensors();
    	}
    	gauges[index]=new oneGaugeInfo(s.get(sensPos),sensPos,gaugeType);
    	Bundle b=Sensors.getSensorData(s.get(sensPos));
    	String msg=String.format(Locale.US, "javascript:setMeterSensor(%d, '%s', '%s', '%s', %d, %f, %f, %f);",
    			index, gaugeNames[gaugeType], b.getString("name"),b.getString("unit"),
    			b.getInt("prec"),(float)b.getDouble("min"),
	    				(float)b.getDouble("max"),(float)b.getDouble("typical") ); 
    	myWebView.loadUrl(msg);
        // Resumes timer messages one second after the new gauge is sent to the page.
        final java.util.Timer setupTimer = new java.util.Timer();
        setupTimer.schedule(	
        		new java.util.TimerTask() {
        		@Override
        		public void run() {
                	 inSetup=false;
                	 setupTimer.cancel();
        		}
        		}, 1000 );

        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Six slots must exist before updateDevice, which returns early while gauges is null.
        gauges=new oneGaugeInfo[6];
        // false because no WebView exists yet to receive the meters.
        updateDevice(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	// startTimer toggles, so a second onCreateView cancels a running timer.
    	startTimer();
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_meters, container, false);
    	
    }
    
    
   

    @Override
    public void onResume(){
    	super.onResume(); 
	    if(myWebView==null){
	    	// The WebView is configured and loaded only once; later resumes reuse it.
	    	myWebView = (WebView) getView().findViewById(R.id.webPage);
	        myWebView.getSettings().setJavaScriptEnabled(true);
	        myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);   //software layer
	        // The page reaches JavaScriptInterface as "Android".
	        myWebView.addJavascriptInterface(new JavaScriptInterface(null), "Android");
	        myWebView.loadUrl("file:///android_asset/html/steel/MeterArray.html");
	        myWebView.setBackgroundColor(Color.parseColor("#E6E6E6"));
	        myWebView.setWebViewClient(new WebViewClient() {   
	            @Override
	            public void onPageFinished(WebView view, String url) {
                    Log.d("JS", "Meters finished loading");
	            }
	        }); 
	        }
    }
    
    
    public void refreshRightColumn(){
    	myWebView.loadUrl("javascript:refreshRightColumn();");
    }
    
    /**
     * Runs on the Timer thread, not the UI thread.
     */
    public void onTimerTick(){
        // here we will test measurement status; onDetach may clear mListener meanwhile
        OnFragmentInteractionListener listener = mListener;
        if(listener != null && !inSetup) {
            listener.onFragmentInteraction(GlobiLab.KEY_METER_TIMER);
        }
    }

    public void startTimer()
    {
        if(t== null)
        {
            t= new Timer();
            // First tick fires at once, then every 1000 ms, and only while shown is true.
            t.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    if (shown) {
                        onTimerTick();
                    }
                }
            }, 0, 1000);
        }
        else
        {
            // A call while a timer exists stops it instead of starting another.
            t.cancel();
            t= null;
        }
    }
    public void setNumberOfMeters(int numMeters){
    	// Before onResume the request is ignored and nMeters stays unchanged.
    	if(myWebView!=null){
    		myWebView.loadUrl("javascript:setMetersNumber("+numMeters+");");
    		nMeters=numMeters;
    	}
    }
    
    public void setMeterVals(double[] vals){
    	// All six slots must exist. Null entries or a null myWebView end in the catch below.
    	if(gauges==null || gauges.length < 6) return;  //Forget it if gauge info not yet established
    	double val[]=new double[6];
    	try{
	    	for(int j=0; j<6;j++){
	    		int ind=gauges[j].posInDevice;
	    		// A slot whose sensor position lies past the end of vals shows 0.
	    		if (ind<vals.length) val[j]=vals[ind];
	    	}
	    	myWebView.loadUrl("javascript:setValues("+val[0]+","+val[1]+","+val[2]+","+val[3]+","+val[4]+","+val[5]+");");
    	}catch(NullPointerException e){
    		Log.d("DevLog","Null pointer, trying to set meters too soon?");
    	}
    }
       
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener, or attaching fails.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // the meters' timer ends with the fragment: startTimer stops a running one
        if (t != null) startTimer();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String timerMsg);
    }

}
