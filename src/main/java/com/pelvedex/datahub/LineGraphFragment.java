/*
 * Shows experiment sensor curves in an Androidplot XY chart inside a fragment, and lets the user
 * pan, pinch-zoom, tap a curve to make it the axis curve, long-press to place X markers or
 * annotations, and fit a curve between two markers. The caller must call setContext before
 * onResume, because onResume builds the plot once from ctx and places it in the inflated layout.
 * clearGraph then loads one series per sensor from expData, and updateGraphFromData and revert set
 * the visible window. minXY and maxXY hold that window: x is in seconds of data time and y is in
 * normalized plot units. Every pixel conversion and marker reposition reads them. Touch events
 * update the gesture state in mode, and onClick and onLongClick read that state to ignore the tap
 * that ends a drag.
 */
package com.pelvedex.datahub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.androidplot.Plot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.DynamicTableModel;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.util.ValPixConverter;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.pelvedex.globilab.data.ExperimentData;
import com.pelvedex.globilab.data.OneSensorExpData;
import com.pelvedex.globilab.dialogs.MyListFrag;
import com.pelvedex.globilab.widgets.MarkerWidget;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own touch, click and long-click listener. onCreateView registers all three on the
 * root view, so onTouch sees each event before the view's click handling runs.
 */
public class LineGraphFragment extends Fragment implements View.OnTouchListener,View.OnClickListener,View.OnLongClickListener {

   
	/**
	 * Keys of the arguments bundle that newInstance fills and onCreate reads back into mParam1 and
	 * mParam2.
	 */
	private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    
    private int count = 0;
    /**
     * Visible window corners, null until onResume builds the plot. setShown checks for null before
     * using them. x spans data time in seconds and y spans normalized values, so 0..1 shows a
     * curve's full normalized range.
     */
    private PointF minXY = null;
    private PointF maxXY = null;
    /**
     * Set only through setShown. readyForFit reports false while this is false.
     */
    public boolean shown = false;
	/**
	 * Holds an image that arrived while the markers list did not exist yet. onResume applies it
	 * through setMarkerImage once the plot is built.
	 */
	private Bitmap newBitmap = null;
	/**
	 * Picked by setTimeUnit from maxXY.x, and read by formattedTime and timeUnitString so that
	 * tick labels, marker texts and the axis title use the same unit.
	 */
	private int timeUnit = TIME_UNIT_Sec;
    
	// constant for time units for x axis
	private static final int TIME_UNIT_mSec = 1;
	private static final int TIME_UNIT_Sec  = 2;
	private static final int TIME_UNIT_Min  = 3;
	private static final int TIME_UNIT_Hour = 4;
    
	private View rootView;
	
	Timer t = null;
    XYPlot plot = null;
 
    ExperimentData expData = null;
    /**
     * dataList, modeList and formatterList are parallel: entry i of each describes plot series i.
     * clearGraph, clearOneCurve and addSpecialCurve change all three together so they keep the
     * same length and order.
     */
    ArrayList<SimpleXYSeries> seriesList = null;
    ArrayList<OneSensorExpData> dataList = null;
    ArrayList<Integer> modeList = null;
    ArrayList<LineAndPointFormatter> formatterList = null;

    Number[] series1Numbers = {1, 8, 5, 2, 7, 4, 2, 7, 3, 2, 10};
    Number[] series2Numbers = {4, 6, 3, 8, 2, 10, 2, 4, 5, 5, 9};
	/**
	 * Curve colors cycle through these nine entries by curve index modulo 9. A nonzero entry in
	 * userColors at the same slot replaces the default, so curve 10 uses slot 1 (red) unless
	 * userColors[1] is set.
	 */
	int[] defaultColors = {Color.BLUE, Color.RED, Color.GREEN, Color.CYAN, Color.MAGENTA, Color.YELLOW, Color.DKGRAY, Color.GRAY, Color.LTGRAY };
	int[] userColors = new int[9];
	

    
    /**
     * The host activity must implement this; onAttach throws a ClassCastException otherwise. Taps
     * on the legend are reported through it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int action);
    }


    // gesture:
	//************************************************************
	final static int AFTER_DRAG_IGNORE_TAP = 5;
	/**
	 * Gesture states stored in mode. AFTER_DRAG_IGNORE_TAP is set when a drag ends so the click
	 * that follows the finger's release is swallowed.
	 */
	final static int NONE = 0;
	final static int ONE_FINGER_DOWN = 1;
	final static int ONE_FINGER_DRAG = 3;
	final static int TWO_FINGERS_DRAG = 4;
    int mode = NONE; // gesture state
    /**
     * Set on ACTION_DOWN by isTouchingMarker. It decides whether a one-finger drag scrolls the
     * plot, moves a marker's tip or moves its bubble.
     */
    int markerTouchMode = MarkerWidget.TOUCH_NONE; // TOUCH_NONE: no marker touched
    /**
     * Replaced on every drag move, so the scroll deltas are per event rather than totals from the
     * press point. onClick and onLongClick read it as the tap location.
     */
    PointF firstFinger;
    float  lastHScrolling;
    float  lastVScrolling;
    /**
     * Finger spacing from the previous pinch event. The zoom factor is the old spacing divided by
     * the new one.
     */
    float  distBetweenFingers;
    /**
     * Written both by spacing and by one-finger moves. It chooses between the x axis and the y
     * axis for scrolling and zooming.
     */
    boolean isHorizontal = true;
    float midPoint;
    float lastZooming;
    
    /**
     * Results of the last isNearCurve call: squared pixel distance, curve index, and the nearest
     * point in data and pixel coordinates.
     */
    double closestCurveDistance;
    int    closestCurveIndex;
    PointF closestPointVal;
    PointF closestPointPx;
    
    /**
     * The order of this list matters. touchedMarkerIndex indexes into it, and removeMarker counts
     * curve-fit markers before a given position to find which regression curve that marker labels.
     */
    ArrayList<MarkerWidget> markers;
    double lastX, lastY;
    int touchedMarkerIndex;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; set-up
     * happens in the lifecycle methods instead.
     */
    public LineGraphFragment() {
    	Log.d("ACER", String.format("Line Graph: constructor"));
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LineGraphFragment.
     */
    public static LineGraphFragment newInstance(String param1, String param2) {
    	// Stores the parameters in the arguments bundle rather than in fields, so they survive
    	// when the fragment is recreated.
    	Log.d("ACER", String.format("Line Graph: newInstance"));
        LineGraphFragment fragment = new LineGraphFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

  
    
	/**
	 * Used to build the plot, open assets and create dialogs. The caller supplies it through
	 * setContext.
	 */
	private Context ctx;
	
    public void setContext(Context ctx){ 
	    this.ctx = ctx;
    }    

    /**
     * Returns the field set by setContext, so it stays null until setContext is called.
     */
    public Context getContext(){     return ctx;  }
    
    /**
     * Acts only once the plot window exists. When shown, it passes the visible domain span to
     * expData.setRange; when hidden, it calls expData.noResamp.
     */
    public void setShown(boolean show) { 
    	shown = show; 
    	if(expData!=null && minXY!= null && maxXY!=null) {
    		if(shown) {
    			expData.setRange(maxXY.x - minXY.x);
    		} else {
    			expData.noResamp();
    		}
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	Log.d("ACER", "Line Graph: onCreate");

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        Configuration config = getResources().getConfiguration();
        // Static flag shared by every MarkerWidget, taken from the device's screen size class.
        MarkerWidget.isXlarge = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    
    @Override
    public void onResume() {
    	
    	super.onResume();
    	Log.d("ACER", "Line Graph: onResume");
    	// Built only once. rootView must already be inflated by onCreateView, and ctx set.
    	if( plot == null){
             Log.d("GraphDebug",String.format("plot==null"));

            // Everything in this block runs only on the first resume. Later resumes keep the
            // existing plot, series and markers.
            plot = new XYPlot(ctx,"test title");
        
            //--- 
    	    seriesList = new ArrayList<SimpleXYSeries>();
    	    // Fresh, empty curve lists; clearGraph fills them from expData.
    	    dataList = new ArrayList<OneSensorExpData>();
    	    modeList = new ArrayList<Integer>();
    	    formatterList = new ArrayList<LineAndPointFormatter>();
            
            // Created here, so markers stays null before the first resume. setMarkerImage relies
            // on that to decide whether to hold a bitmap for later.
            markers = new ArrayList<MarkerWidget>();
                   
            plot.getDomainLabelWidget().pack();
            plot.setDomainLabel(getContext().getString(R.string.time_s_)); 
            plot.setRangeLabel(getContext().getString(R.string.humidity_rh_));

            final Paint pBlack = new Paint();
            pBlack.setColor(Color.BLACK);
            final Paint pThickBlack = new Paint();
            pThickBlack.setColor(Color.BLACK);
            pThickBlack.setStrokeWidth(3f);
            
            final Paint pYellow = new Paint();
            pYellow.setColor(Color.YELLOW);

            plot.setPlotMargins(0, 0, 0, 0);
            plot.setPlotPadding(0, 0, 0, 0);
            plot.getGraphWidget().setMargins(1, 1, 1, 1);
            plot.getGraphWidget().setPadding(1, 1, 1, 1);
            
            plot.setBorderStyle(Plot.BorderStyle.ROUNDED, 10f, 10f);
            // label paints:
            //-----------------
            plot.getDomainLabelWidget().getLabelPaint().setColor(Color.BLACK);
            plot.getDomainLabelWidget().getLabelPaint().setTextSize(20);
            plot.getDomainLabelWidget().pack();

            plot.getRangeLabelWidget().getLabelPaint().setColor(Color.BLACK);
            plot.getRangeLabelWidget().getLabelPaint().setTextSize(20);
            plot.getRangeLabelWidget().pack();

            //--------
            plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.BLACK);
            plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.BLACK);

            plot.getGraphWidget().getDomainLabelPaint().setColor(Color.BLACK);
            plot.getGraphWidget().getRangeLabelPaint().setColor(Color.BLACK);

            plot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.BLACK);
            plot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.BLACK);

            plot.getGraphWidget().setDomainOriginLabelPaint(null);
            plot.getGraphWidget().setRangeOriginLabelPaint(null);
            plot.getGraphWidget().setBackgroundPaint(null);
            plot.getBackgroundPaint().setColor(Color.WHITE);
            plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE);

            // Legend
            setLegendDim(3);
 

            // An alpha of 140 out of 255 makes the legend background partly see-through, so curves
            // behind it stay visible.
            Paint bgPaint = new Paint();
            bgPaint.setColor(Color.LTGRAY);
            bgPaint.setStyle(Paint.Style.FILL); 
            bgPaint.setAlpha(140);
            
            plot.getLegendWidget().setBackgroundPaint(bgPaint);
            plot.getLegendWidget().getTextPaint().setColor(Color.BLACK);
            plot.getLegendWidget().setPadding(10, 10, 1, 10);
            // Places the legend's top-right corner 20 px from the plot's right edge and 35 px from
            // its top.
            plot.getLegendWidget().position(20, XLayoutStyle.ABSOLUTE_FROM_RIGHT, 35, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.RIGHT_TOP);
            
            plot.getLegendWidget().setIconSizeMetrics(new SizeMetrics(15,SizeLayoutType.ABSOLUTE, 15,SizeLayoutType.ABSOLUTE));
            plot.getLegendWidget().setDrawIconBackgroundEnabled(false);
            plot.getLegendWidget().setDrawIconBorderEnabled(false);
            

            // The plot is added as a child of the graph_layout frame in rootView; onCreateView
            // must have inflated that view before this point.
            FrameLayout layout = (FrameLayout) rootView.findViewById(R.id.graph_layout); 
            layout.addView(plot);
            
            // Starting window of 0..10 on both axes, kept until updateGraphFromData or revert
            // replaces it.
            minXY = new PointF(0,0);
            maxXY = new PointF(10,10);
    	} else {
             Log.d("GraphDebug",String.format("plot is not null"));
    	}
    	
    	// Applies an image that arrived before the markers list existed.
    	if(newBitmap !=null) {
    		setMarkerImage(newBitmap);
    	}
    }
    
    /**
     * Sets the legend to one column with n rows, at least 2. The width is n*30 px and the height
     * is 150 px, so 5 sensors give a 150 by 150 legend and 0 or 1 sensors give a 60 px wide one.
     */
    void setLegendDim(int n) {
        Log.d("GraphDebug","legend " +n);

    	if(n<2) n = 2;

        plot.getLegendWidget().setTableModel(new DynamicTableModel(1,n));
    	plot.getLegendWidget().setSize(new SizeMetrics(n*30, SizeLayoutType.ABSOLUTE, 150, SizeLayoutType.ABSOLUTE));
    }

    @Override
    public void onStart() {
    	
    	super.onStart();
    	Log.d("ACER", "Line Graph: onStart");

    }


    
    
    
    /**
     * Returns the inflated root view with this fragment as its listener. Because onTouch returns
     * false, the view still performs clicks and long clicks after onTouch has updated mode and
     * firstFinger.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	Log.d("ACER", "Line Graph: onCreateView");
    	rootView = inflater.inflate(R.layout.fragment_line_graph, container, false);
        rootView.setClickable(true);
    	rootView.setOnClickListener(this);
    	rootView.setOnLongClickListener(this);
    	rootView.setOnTouchListener(this);
    	return rootView;
    	
    }

    /**
     * Ignores the uri and reports the line-graph interaction code to the host, if one is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(GlobiLab.INTERACTION_LINE);
        }
    }
    
    

    private OnFragmentInteractionListener mListener;

    
//----------------------------------------------------    
	
    @Override
    public void onAttach(Activity activity) {
		Log.d("ACER", "LineGraph: onAttach");
        super.onAttach(activity);
        try {
            // Fails fast with a clear message when the host activity does not implement the
            // listener interface.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    
    @Override
    public void onDetach() {
		Log.d("ACER", "LineGraph: onDetach");
        super.onDetach();
        // Clears the listener so no call reaches an activity the fragment has left.
        mListener = null;
    }


//-----------------------------------   
    
    public void clearGraph(int activeSens) {
    	// Rebuilds every curve from expData, so expData must be set first. Colors, curve modes and
    	// markers all go back to their defaults, and nothing happens before onResume has built the
    	// plot.
    	if (plot != null) {
    		
           	dataList.clear();
           	modeList.clear();
           	formatterList.clear();
           	
           	// A value of zero in a user color slot means no override, so all curves go back to the
           	// default palette.
           	for(int i=0; i< userColors.length; i++) userColors[i] = 0;
           	
           	// Markers are drawn by the plot's layout manager, so each one must be removed there as
           	// well as from the list.
           	for(MarkerWidget marker: markers) {
           		plot.getLayoutManager().remove(marker);
        	}
           	markers.clear();
           	
        	plot.clear();
        	
        	// Adds one series per sensor, each in line mode with its own formatter, so index i
        	// matches in the plot and in all three lists.
        	for(int i=0; i< expData.nSens; i++) {
               	dataList.add(expData.getSensData(i));
               	modeList.add(CURVE_LINE);
        		
           		formatterList.add(new LineAndPointFormatter());
                plot.addSeries(dataList.get(i), formatterList.get(i));
        		// The range is fixed at 0..1 because curves are plotted in normalized units. The
        		// domain stays at 0..10 until updateGraphFromData sets it. Both calls repeat for
        		// each sensor with the same values.
        		plot.setRangeBoundaries(0.0, 1.0, BoundaryMode.FIXED);
                plot.setDomainBoundaries(0.0, 10.0, BoundaryMode.FIXED);
			    
        	}
        	// A negative activeSens keeps the current axis curve.
        	if(activeSens>=0) axisSensor = activeSens;
        	setLegendDim(expData.nSens);
        	formatCurves();
    	}
    }
    
    /**
     * Removes curve index from the plot and from the three lists, so every later curve shifts down
     * by one. The legend is sized from expData.nSens, so expData must already have dropped the
     * curve, as removeCurveFit ensures.
     */
    public void clearOneCurve(int index) {
    	plot.removeSeries(dataList.get(index)); 
    	dataList.remove(index);
    	modeList.remove(index);
    	formatterList.remove(index);
    	setLegendDim(expData.nSens);
    }
    
    public void addSpecialCurve() {
   	 	// The newest sensor in expData, just created by createRegressionCurve, becomes the new
   	 	// series. iLast is its index only while dataList holds exactly nSens-1 entries before the
   	 	// add.
   	 	int iLast = expData.nSens - 1;
    	dataList.add(expData.getSensData(iLast));
       	modeList.add(CURVE_LINE);
		formatterList.add(new LineAndPointFormatter());
        plot.addSeries(dataList.get(iLast), formatterList.get(iLast));
        setLegendDim(expData.nSens);
        formatCurves();
        plot.redraw();

    }
    
	/**
	 * Index of the curve whose name and unit label the y axis, whose line is drawn thickest, and
	 * through which the range tick labels are turned back into real units.
	 */
	int axisSensor = 0;
	
	/**
	 * Curve modes: an odd value draws dots, and a value of CURVE_LINE or more is visible. So 3 is
	 * visible dots, 2 is a visible line, and 0 and 1 are hidden.
	 */
	public static int CURVE_HIDDEN_LINE = 0; 
	public static int CURVE_HIDDEN_DOTS = 1; 
	public static int CURVE_LINE = 2;
	public static int CURVE_DOTS = 3;
	
    /**
     * Applies the curve modes, colors and stroke widths to every formatter, and sets the y-axis
     * label from the axis curve. Hidden curves get color 0 for both line and vertex, which draws
     * them fully transparent.
     */
    public void formatCurves() {
    	plot.setRangeLabel(expData.getSensData(axisSensor).nameAndUnit);
    	
       	for(int i=0; i< expData.nSens; i++) {
    		boolean isDots;
    		boolean isShown;
    		// For example, mode 3 gives isDots true and isShown true, while mode 1 gives isDots
    		// true but isShown false.
    		isDots = (modeList.get(i)%2 == 1);
    		isShown = (modeList.get(i)>=CURVE_LINE);
    		if(isShown == false ) {
    			formatterList.get(i).getLinePaint().setColor(0);
    			formatterList.get(i).getVertexPaint().setColor(0);
    		} else {
    			// For example, curve 11 uses slot 2: green, or the user's color for that slot if
    			// one is set.
    			int ic = i % defaultColors.length;
    			int color = defaultColors[ic];
    			if(userColors[ic]  != 0) color = userColors[ic];
    			
    			formatterList.get(i).setFillPaint(null);
    			
    			if(isDots) {
        			formatterList.get(i).getLinePaint().setColor(0);
        			formatterList.get(i).getVertexPaint().setColor(color);
    			} else {
        			formatterList.get(i).setPointLabelFormatter(null);
       				formatterList.get(i).getLinePaint().setColor(color);
       				// The axis curve is drawn 3 px wide and the others 1.5 px. Regression curves
       				// are then overridden to black, at 2 px unless they are the axis curve.
       				formatterList.get(i).getLinePaint().setStrokeWidth((i==axisSensor? 3: 1.5f));
       				if(dataList.get(i).isReg()) {
           				formatterList.get(i).getLinePaint().setColor(Color.BLACK);
           				formatterList.get(i).getLinePaint().setStrokeWidth((i==axisSensor? 3: 2f));

       				}
	       			formatterList.get(i).getVertexPaint().setColor(0);
    			}
    		}
    		
    	}

    }
    
    /**
     * Uses the same color rule as formatCurves, so the value matches the drawn curve. An index at
     * or past nSens returns blue.
     */
    public int getCurveColor(int index) {
    	int res;
    	if(index < expData.nSens) {
	    	int ic = index % defaultColors.length;
	    	res = defaultColors[ic];
			if(userColors[ic]  != 0) res = userColors[ic];
    	} else {
    		res = Color.BLUE;
    	}
    	return res;
    }
    
    public void setUserColor(int index, int color) {
    	if(index < expData.nSens) { 
    		// The color is stored by palette slot, so curves 0 and 9 share an override.
    		userColors[index % defaultColors.length] = color;
    		formatCurves();
    		plot.redraw();
    	}
    }
    
    /**
     * Returns a name and mode bundle for each curve up to the first regression curve. The loop
     * stops there because addSpecialCurve appends regression curves after the sensor curves.
     */
    public ArrayList<Bundle> getCurveData() {
    	ArrayList<Bundle> list = new ArrayList<Bundle>();
    	
       	for(int i=0; i< dataList.size(); i++) {
    		OneSensorExpData data = dataList.get(i);
    		if(data.isReg()) break;
			Bundle b = new Bundle();
			b.putString("name", data.name);
			b.putInt("mode", modeList.get(i));
			list.add(b);
    	}
    	return list;
    }
    
    /**
     * Applies modes by position. The list must not be longer than modeList, or set throws an
     * exception.
     */
    public void setCurveData(ArrayList<Bundle> list) {
       	for(int i = 0; i< list.size(); i++) {
    		Bundle b = list.get(i);
    		modeList.set(i,b.getInt("mode"));
    	}
    	formatCurves();
		plot.redraw();
    }
    

    
    // time conversions
    public void setTimeUnit() {
    	// Picks a unit from the right edge of the window in seconds: 7200 or more gives hours, 120
    	// or more gives minutes, 1 or more gives seconds, and less than 1 gives milliseconds. For
    	// example, maxXY.x = 300 selects minutes.
    	if(maxXY.x >= 7200) 	timeUnit = TIME_UNIT_Hour;
    	else if(maxXY.x >= 120) timeUnit = TIME_UNIT_Min;
    	else if(maxXY.x >= 1) 	timeUnit = TIME_UNIT_Sec;
    	else 	 				timeUnit = TIME_UNIT_mSec;
    }
    
    /**
     * Formats seconds in the current unit. Examples: 0.25 in milliseconds gives "250", 12.34 in
     * seconds gives "12.3", 125 in minutes gives "2:05", and 7385 in hours gives "2:03".
     */
    public String formattedTime(double d) {
    	float fTime = (float) d;
    	String time = null;
    	switch(timeUnit) {
    		case TIME_UNIT_mSec: time = String.format("%.0f", fTime*1000); break;
    		case TIME_UNIT_Sec : time = String.format("%.1f", fTime); break;
    		case TIME_UNIT_Min : {
    			int min = (int)Math.floor(d/60.0);
    			int sec = (int)Math.floor(d-min*60);
    			time = String.format("%d:%02d", min,sec);
    			break;
    		}
     		case TIME_UNIT_Hour: {
    			int hour = (int)Math.floor(d/3600.0);
    			int min = (int)Math.floor((d-hour*3600)/60.0);
    			time = String.format("%d:%02d", hour, min);
    			break;
    		}
		}
    	return time;
    }
    
    /**
     * Returns the localized unit name. getString needs the fragment to be attached.
     */
    public String timeUnitString() {
     	String time = null;
    	switch(timeUnit) {
    		case TIME_UNIT_mSec: time = getString(R.string.mSec); break;
    		case TIME_UNIT_Sec : time = getString(R.string.sec); break;
    		case TIME_UNIT_Min : time = getString(R.string.minute); break;
    		case TIME_UNIT_Hour: time = getString(R.string.hour); break;
		}
    	return time;
    }
    
    /**
     * Sets the tick formatters and the domain window. The old x limits are saved first so that
     * keepX can restore them after the new window is computed.
     */
    public void updateGraphFromData(boolean keepX) {
    	float oldMinX = minXY.x;
    	float oldMaxX = maxXY.x;
    	
    	if(plot != null ) {
	    	// Ticks on the range axis hold normalized values. renormVal turns each one back into
	    	// the axis curve's units, shown with at most one decimal.
	    	plot.setRangeValueFormat(new NumberFormat() {
	    	    DecimalFormat df = new DecimalFormat("#.#");  
	    	    @Override
	           public StringBuffer format(double d, StringBuffer sb, FieldPosition fp) {
	        	    return df.format(expData.renormVal(d,axisSensor),sb, fp);
	           }

	           @Override 
	           public StringBuffer format(long l, StringBuffer stringBuffer, FieldPosition fieldPosition) {
	        	   return null;
	           }

	           @Override
	           public Number parse(String s, ParsePosition parsePosition) {
	        	   return null;
	           }
	        });
	    	
	    	// Domain ticks use formattedTime, so they follow the unit chosen by setTimeUnit.
	    	plot.setDomainValueFormat(new NumberFormat() {
	    		@Override   
	        	public StringBuffer format(double d, StringBuffer sb, FieldPosition fp) {
	        		return new StringBuffer(formattedTime(d));
			     }
	    		@Override
	        	public StringBuffer format(long l, StringBuffer stringBuffer, FieldPosition fieldPosition) {
	        		return null;
	        	}
	    		@Override    
	            public Number parse(String s, ParsePosition parsePosition) {
	                return null;
	            }
	        });
	    	
	    	// With no samples, minXY keeps its old value while maxXY becomes (10, 1). Each branch
	    	// resets the y values held in minXY and maxXY to 0..1.
	    	if(expData.nSamp() > 0) {
	    		minXY = new PointF((float) expData.firstX(), 0);
	    		Log.d("GraphDebug", String.format("update graph from data: online=%b lastX=%f maxX=%f",expData.online, (float) expData.lastX(),maxXY.x));
	   			// While recording, the window grows only when the newest sample reaches the right
	   			// edge. It grows by a quarter of the span: 0..10 with lastX at 10.2 becomes
	   			// 0..12.5.
	   			if(expData.online ) {
		    		if(expData.lastX() >= maxXY.x ) {
		    			float newMaxX = maxXY.x + 0.25f*(maxXY.x - minXY.x);
		    			maxXY = new PointF(newMaxX,1);
		    		}
	    		} else {
	    			// For a finished recording, the window is fitted to the data's full time
	    			// extent.
	    			maxXY = new PointF((float) expData.lastX(), 1);
	    		}
			} else {
	    		maxXY = new PointF(10,1);
			}
	    	
	    	// Keeps the user's current horizontal view, for example after choosing a new axis
	    	// curve.
	    	if(keepX) {
	    		minXY.x = oldMinX;
	    		maxXY.x = oldMaxX;
	    	}
	
	    	plot.setDomainBoundaries(minXY.x, maxXY.x, BoundaryMode.FIXED);
	    	
	    	// Runs after the bounds are set, so the unit matches the new maxXY.x.
	    	setTimeUnit();
	    	plot.setDomainLabel(getContext().getString(R.string.time)+" [" + timeUnitString() + "]"); 
	    	redrawAndUpdateMarkers(); // in case they are off screen
    	}
    }
 
    /**
     * Resets both axes to the full data extent, with y at 0..1. With no samples, it reapplies the
     * current window unchanged.
     */
    public void revert() {
    	if(expData != null) {
    		if(expData.nSamp() > 0) {
        		minXY = new PointF((float) expData.firstX(), 0);
        		maxXY = new PointF((float) expData.lastX(), 1);
        	}
            if(minXY != null && maxXY != null) {
	 			plot.setRangeBoundaries(minXY.y, maxXY.y, BoundaryMode.FIXED);
	            plot.setDomainBoundaries(minXY.x, maxXY.x, BoundaryMode.FIXED);
     			redrawAndUpdateMarkers();
    		} 
    	}
    }
    
    
 //----------------------------------------------------------------- 
    public int[] markersCount() {
    	// Counts X markers (TYPE_X_MARKER) per curve. Every marker's curveIndex must be below
    	// dataList.size().
    	int nCurves = dataList.size();
		int[] nMark = new int[nCurves];
		for(MarkerWidget marker: markers) {
    		// The counts array has one slot per entry in dataList, so markers on regression curves
    		// are counted too.
    		if(marker.type == MarkerWidget.TYPE_X_MARKER) nMark[marker.curveIndex]++; // X marker
    	}
		return nMark;
    }
    
    /**
     * True only when the graph is shown and some curve has exactly two X markers. A curve with
     * three markers does not qualify.
     */
    public boolean readyForFit() {
    	boolean res = false;
    	if(shown && dataList != null)   {
	    	int nCurves = dataList.size();
			int[] nMark = markersCount();
			for(int i=0; i< nCurves; i++) {
				if(nMark[i] == 2) { res = true; break; }
			}
    	}
		return res;
    }
    
    /**
     * Fits the last curve that has exactly two X markers. X1 and X2 take the markers' x values in
     * list order, not sorted order: markers placed at 4 and then at 2 give X1 = 4 and X2 = 2.
     */
    public void curveFit(int mode) {
		Log.d("GraphDebug",String.format("Fit: mode=%d",mode));
    	
    	int nCurves = dataList.size();
		int[] nMark = markersCount();
		
		int index = 0;
		double X1 = -1, X2 = -1;
		for(int i=0; i< nCurves; i++) {
			if(nMark[i] == 2) index = i;
		}
		for(MarkerWidget marker: markers) {
    		if(marker.curveIndex == index && marker.type == MarkerWidget.TYPE_X_MARKER) { // X marker
    			X1 = X2;
    			X2 = marker.xVal;
    		}
    	}
    	// expData performs the fit, then createRegressionCurve adds the result as a new sensor.
    	// addSpecialCurve plots it, and a text marker shows its formula.
    	Bundle regData = expData.curveFit(mode,index, X1,X2);
       	// printout
    	
    	if(mode== ExperimentData.FIT_LINEAR) {
    		Log.d("GraphDebug",String.format("linfit: a=%f b=%f r=%f",(float)regData.getDouble("a"),(float) regData.getDouble("b"), (float)regData.getDouble("r")));
     	} else {
    		Log.d("GraphDebug",String.format("quadfit: a=%f b=%f c=%f r=%f",(float)regData.getDouble("a"),(float) regData.getDouble("b"), (float)regData.getDouble("c"),(float) regData.getDouble("r")));
    	}
    	int iRegSens = expData.createRegressionCurve(regData, index);
    	
    	addSpecialCurve();
    	addRegressionMarker(iRegSens,regData);
    }

    /**
     * index is the position of the fit among the regression curves. expData removes its own copy
     * first and returns the curve index, so the legend sizing in clearOneCurve sees the updated
     * count.
     */
    public void removeCurveFit(int index) {
    	int iCurve = expData.removeRegCurve(index);
    	clearOneCurve(iCurve);
    }
  


//----------------------------------------------------------------
// markers and annotations
//----------------------------------------------------------------
	private void redrawAndUpdateMarkers() {
		// Marker positions are stored in data units, so after any change to the window each
		// marker's pixel position is recomputed before the redraw. The null checks allow calls
		// before onResume has run.
		if(markers != null && plot != null) {
			for(MarkerWidget marker: markers) {
				repositionMarker(marker);
			}
			plot.redraw();
		}
	}
	
	/**
	 * X markers follow their curve at xVal. Annotations and fit labels keep the xVal and yVal
	 * stored in them, where yVal is in normalized units.
	 */
	public void repositionMarker(MarkerWidget marker) {
		if(marker.type == MarkerWidget.TYPE_X_MARKER) { // X marker
			moveMarkerToX(marker, marker.xVal, false);
		} else if(marker.type == MarkerWidget.TYPE_ANNOTATION || marker.type == MarkerWidget.TYPE_CURVEFIT_TEXT) { // annotation or curve fit
			moveAnnotationToXY(marker, new PointF((float)marker.xVal, (float) marker.yVal), false);
		}
	}
	
	/**
	 * deltaX is in data seconds. shiftForMarkerH converts a finger move into that unit.
	 */
	private void moveMarkerByX(MarkerWidget marker, double deltaX) {
		moveMarkerToX(marker, marker.xVal + deltaX, false);
	}
	
	public void moveMarkerToX(MarkerWidget marker, double xVal, boolean create) {
		marker.xVal = xVal;
		double px = xValToPix(xVal, false);
		// The curve is interpolated at xVal in real units, then normalized for pixel placement.
		// The label shows the real value to one decimal.
		double yVal = expData.getSensData(marker.curveIndex).interpolateY(xVal, false);
		double yValNorm = expData.normVal(yVal ,marker.curveIndex );
		double py = yValToPix(yValNorm, false);
		// create places a new widget with position; an existing widget is moved with moveTo.
		if(create) marker.position((float) px, (float) py);
		else marker.moveTo((float) px, (float) py);
		marker.setText("t=" +formattedTime(xVal) + timeUnitString()+ " "+ getContext().getString(R.string.val_) + String.format("%.1f", yVal));
		plot.redraw();
	}
	
	/**
	 * The delta is in data units, with y in normalized units.
	 */
	public void moveAnnotationByXY(MarkerWidget marker, PointF delta) {
		moveAnnotationToXY(marker, new PointF((float)(marker.xVal + delta.x), (float)(marker.yVal + delta.y)),false);
	}
	
	 private Bitmap getBitmapFromAsset(String strName) {
	        AssetManager assetManager = ctx.getAssets();

	        Bitmap bitmap = null;
	        try {
	            InputStream istr = assetManager.open(strName);
	            bitmap = BitmapFactory.decodeStream(istr);
	            istr.close();
	        } catch (IOException e) {
	            // returns null when the asset can't be read
	        }

	        return bitmap;
	    }

	    private Bitmap getBitmapFromUserPath(String name) {
	    	// BitmapFactory.decodeFile returns null when the file cannot be decoded, and setImage
	    	// then receives null.
	    	return BitmapFactory.decodeFile(name);
	    }
	
	/**
	 * val.y must already be normalized; it is stored as is and mapped straight onto the 0..1 based
	 * y window.
	 */
	public void moveAnnotationToXY(MarkerWidget marker, PointF val, boolean create) {
		marker.xVal = val.x;
		double px = xValToPix(val.x, false);
		marker.yVal = val.y;
		double py = yValToPix(val.y, false);
		if(create) marker.position((float) px, (float) py);
		else marker.moveTo((float) px, (float) py);
		marker.pack();
		plot.redraw();
	}
	
	/**
	 * The increments are raw pixel deltas from the drag, passed on unconverted.
	 */
	public void dragBubble(MarkerWidget marker, float incX, float incY) {
		marker.moveBubbleBy(incX,incY);
	}
	
	
	/**
	 * Adds a curve-fit label at the middle sample of regression curve index, for example at sample
	 * 50 of 101, with its y value normalized for placement.
	 */
	public MarkerWidget addRegressionMarker(int index, Bundle b) {
		MarkerWidget newMarker = new MarkerWidget(plot.getLayoutManager(),new SizeMetrics(10,SizeLayoutType.ABSOLUTE, 10,SizeLayoutType.ABSOLUTE),index,MarkerWidget.TYPE_CURVEFIT_TEXT); // curve fit marker
		OneSensorExpData regData = expData.getSensData(index);
		int iMid = expData.nSamp(index) /2;
		double x = expData.getT(index, iMid);
		double y = expData.getY(index, iMid);
		moveAnnotationToXY(newMarker, new PointF((float)x,(float) expData.normVal(y,index)),true);
		newMarker.setText(regData.regFormula());

    	markers.add(newMarker);
		redrawAndUpdateMarkers();
		return newMarker;
	}
	
	
	/**
	 * Returns null when the plot has not been built. addMarkersFromFile checks for null before
	 * using the result.
	 */
	public MarkerWidget addXMarker(int index, double xVal) {
		MarkerWidget newMarker = null;
		if(plot != null) {
			newMarker = new MarkerWidget(plot.getLayoutManager(),new SizeMetrics(10,SizeLayoutType.ABSOLUTE, 10,SizeLayoutType.ABSOLUTE),index,MarkerWidget.TYPE_X_MARKER); // X marker
			moveMarkerToX(newMarker, xVal, true);
	    	markers.add(newMarker);
		}
		return newMarker;
	}
	
	/**
	 * Annotations belong to curve 0 and take a point whose y is already normalized, either from
	 * the plot's pixel conversion or from normVal when loading.
	 */
	public MarkerWidget addAnnotation(PointF val) {
		MarkerWidget newMarker = new MarkerWidget(plot.getLayoutManager(),new SizeMetrics(10,SizeLayoutType.ABSOLUTE, 10,SizeLayoutType.ABSOLUTE),0,MarkerWidget.TYPE_ANNOTATION); // annotation
		moveAnnotationToXY(newMarker, val, true);
    	markers.add(newMarker);
		return newMarker;
	}
	
	/**
	 * Removing a curve-fit label also removes its regression curve. Its ordinal is the number of
	 * fit labels before it: in [X, FIT, X, FIT], removing index 3 counts one and removes
	 * regression curve 1.
	 */
	public void removeMarker(int index) {
		MarkerWidget marker = markers.get(index);
		if(marker.type == MarkerWidget.TYPE_CURVEFIT_TEXT) { // curve fit marker
			int curveMarkersCount = 0;
			for(int i=0; i < index; i++) {
				if(markers.get(i).type == MarkerWidget.TYPE_CURVEFIT_TEXT) curveMarkersCount++;
			}
			Log.d("GraphDebug", String.format("Removing curve #%d",curveMarkersCount));
			removeCurveFit(curveMarkersCount);
		}
		// The widget is removed from the layout manager as well as the list; otherwise the plot
		// would still draw it.
		plot.getLayoutManager().remove(marker);
    	markers.remove(index);
		redrawAndUpdateMarkers();
	}
	
	/**
	 * index must be valid for markers; this is the index captured by the long press.
	 */
	public void setMarkerText(int index, String text) {
		MarkerWidget marker = markers.get(index);
		marker.setText(text);
		redrawAndUpdateMarkers();
	}
	
	/**
	 * Gives the image to the marker at touchedMarkerIndex, the last marker found by
	 * isTouchingMarker.
	 */
	public void setMarkerImage(Bitmap bm) {
		// Before onResume has built the plot, the image is held and applied later.
		if(markers == null) {
			newBitmap = bm;
		} else {
			// markers built anew since the image was asked for no longer hold its marker
			if(touchedMarkerIndex < markers.size()) {
				MarkerWidget marker = markers.get(touchedMarkerIndex);
				marker.setImage(bm);
				redrawAndUpdateMarkers();
			}
			newBitmap = null;
		}
	}
    

	
	/**
	 * Rebuilds markers from saved bundles. Only bundles with isLine set are used, and only the
	 * X-marker and annotation types create a marker. Nothing happens before the plot is built.
	 */
	public void addMarkersFromFile(ArrayList<Bundle> list, int source) {
		MarkerWidget marker = null;
		if(plot == null) return;	
		for(Bundle b: list) {
			if(b.getBoolean("isLine")) {
				marker = null;
				int iSens = b.getInt("iSens");
				float X = b.getFloat("X");
				float Y = b.getFloat("Y");
				
				switch(b.getInt("type")) {
		    		case MarkerWidget.TYPE_X_MARKER: marker = addXMarker(iSens, X); // X marker
			    	break;
		    		case MarkerWidget.TYPE_ANNOTATION: // annotation
		    			Log.d("GraphDebug", String.format("read XY=(%f,%f). renorm Y=%f", X,Y, expData.normVal(Y, iSens)));
		    			// Annotation Y values are saved in real units and normalized here through
		    			// the saved sensor, so they plot in the 0..1 based window.
		    			marker = addAnnotation(new PointF(X, (float) expData.normVal(Y, iSens)));
		    			marker.setText(b.getString("text"));
		    			
		    			String imageFile = b.getString("imageFile");
		    			if(imageFile != null) { // has image
		    				Bitmap bmp;
		    				// A source of EXPERIMENTS_GLOBI means image names are asset paths; otherwise they are
		    				// file paths.
		    				if(source==MyListFrag.EXPERIMENTS_GLOBI) bmp = getBitmapFromAsset(imageFile);
		    				else		bmp = getBitmapFromUserPath(imageFile);
		    				marker.setImage(bmp);
		    			}
		    			       			break;
		    	}
				// Offsets are applied after creation so the saved bubble position overrides the
				// default one.
				if(marker != null) marker.setOffsetTo(b.getFloat("xOffset"), b.getFloat("yOffset"));
			} 
		}
		redrawAndUpdateMarkers();
 	}
 
	/**
	 * Saves each marker's type, curve, position, text, image flag and bubble offset in list order.
	 */
	public ArrayList<Bundle> packMarkersForSave() {
		ArrayList<Bundle> list = new ArrayList<Bundle>();
		for(MarkerWidget marker: markers) {
			Bundle b = new Bundle();
			b.putBoolean("isLine", true);
			b.putInt("markerType", marker.type);
			b.putInt("iSens", marker.curveIndex);
			b.putFloat("X", (float) marker.xVal);
			// yVal is held normalized and saved in real units, matching the normVal call in
			// addMarkersFromFile.
			b.putFloat("Y", (float) expData.renormVal(marker.yVal,marker.curveIndex)); // save unnormalized
			b.putString("text", marker.getText());
			// Images are saved separately by packImagesForSave. Only markers with hasImage true
			// contribute, in the same order, so the k-th image belongs to the k-th flagged marker.
			b.putBoolean("hasImage", marker.hasImage());
			b.putFloat("xOffset", marker.getOffset().x);
			b.putFloat("yOffset", marker.getOffset().y);
			list.add(b);	
		}
		return list;
	}

	/**
	 * Collects the images of markers that have one, in markers order.
	 */
	public ArrayList<Bitmap> packImagesForSave() {
		ArrayList<Bitmap> list = new ArrayList<Bitmap>();
		for(MarkerWidget marker: markers) {
			if(marker.hasImage()) list.add(marker.getImage());
		}
		return list;
	}
	
	
	
//----------------------------------------------------------------  
	
	private double xValToPix(double val, boolean print) {
		// Maps val linearly from the current x window onto the grid width, then offsets it by the
		// grid's left edge. For a 0..10 window, a width of 500 and left = 40, the value 5 lands at
		// 290.
		RectF GR = plot.getGraphWidget().getGridRect();
		
		double px = ValPixConverter.valToPix(val, minXY.x, maxXY.x, GR.width(),false);
		px += GR.left;

		return px;
	}
	
	private double yValToPix(double val, boolean print) {
		RectF GR = plot.getGraphWidget().getGridRect();
		
		// Mapped with a flip so that larger values sit higher on screen. For a 0..1 window, height
		// 400 and top 20, the value 0.25 lands at 320.
		double py = ValPixConverter.valToPix(val, minXY.y, maxXY.y, GR.height(),true);
		py += GR.top;

		return py;
	}

	/**
	 * Finds the curve point nearest to a tap in screen pixels. It returns the squared distance,
	 * the point in data units and the point in pixels, or null when the search window is empty,
	 * starts left of x = 0, or reaches outside the data's time extent.
	 */
	private Bundle distFromOneCurve(OneSensorExpData sensData, PointF point) {
		float closestX = 0;
		float closestY = 0;
		float closestPX = 0;
		float closestPY = 0;
		double dist, minDistSq = Double.MAX_VALUE;
		// Only pixel columns within 5 px either side of the tap are searched, clipped to the
		// curve's own time extent.
		double hot = 5;
		Bundle out = new Bundle();
		
		double yVal=0,  yVal2 = 0;
		XYGraphWidget widget = plot.getGraphWidget();
		
		double px0 = Math.max(point.x - hot,xValToPix(sensData.getFirstT(), false));
		double px1 = Math.min(point.x + hot,xValToPix(sensData.getLastT(), false));
		if(px0 >= px1 || px0 < 0 ) return null;
		double px;
		double xVal;
		double xVal2;
		double py;    double py1;   double py2;
		double step;
		// Each column is paired with the next one. The curve segment between them is sampled more
		// finely when it is steep, so vertical jumps are not skipped.
		for(px = px0; px < px1; px += 1) {
			xVal =  widget.getXVal((float) px);
			xVal2 =  widget.getXVal((float) px+1);
			// A single column outside the experiment's time extent makes the whole search return
			// null.
			if(xVal < expData.firstX()) return null; // outside
			if(xVal > expData.lastX()) return null; // outside
			// If interpolation throws, the error is logged and the values from the previous column
			// are used.
			try {
				yVal = sensData.interpolateY(xVal, true);
				yVal2 = sensData.interpolateY(xVal2, true);
			} catch(IndexOutOfBoundsException e) {
		        Log.e("GraphDebug", String.format("interpolate exception: point(%f,%f) px0=%f px1=%f px=%f xVal=%f xVal2=%f",point.x, point.y, px0, px1,px,xVal,xVal2));

			}
			py = yValToPix(yVal,false);
			py2 = yValToPix(yVal2,false);

			double dy = Math.abs(py-py2);
			// The step shrinks as the vertical pixel change grows. A drop of 3 px gives a step of
			// 0.25, so four samples are taken in that column.
			step = 1.0 / (1.0 + dy);
	        
			for(double xI = 0; xI < 1; xI += step) {
				double xValI = xVal + xI *(xVal2 - xVal);
				double yValI = yVal + xI *(yVal2 - yVal);
				py1 = yValToPix( yValI, false);
				// Squared pixel distance; no square root is needed just to compare.
				dist = Math.pow(point.x - (px+xI), 2) + Math.pow(point.y - py1, 2);
				if(dist < minDistSq)  {
					minDistSq = dist;
					closestX = (float) xValI;
					closestY = (float) yValI;
					closestPX = (float) (px+xI);
					closestPY = (float) py1;
				}
			} 
		}
		out.putDouble("dist",minDistSq);
		out.putFloat("X", closestX);
		out.putFloat("Y", closestY);
		out.putFloat("PX", closestPX);
		out.putFloat("PY", closestPY);
		
		return out;
	}

    
    /**
     * Picks the nearest non-regression curve to the tap and records it in the closest fields. It
     * returns true when that curve lies within 40 px, which is the square root of the 1600 limit.
     */
    private boolean isNearCurve(PointF point) {
    	Bundle b;
		closestCurveDistance = Double.MAX_VALUE;
    	closestCurveIndex = -1;
    	for(int i=0; i< dataList.size(); i++) {
    		// Regression curves come after all sensor curves, so stopping here skips them all.
    		if(dataList.get(i).isReg() ) break; //not for reg curves
	    	b = distFromOneCurve(dataList.get(i), point);
	    	// A null result for any curve, such as a tap outside the data's time range, ends the
	    	// search with false.
	    	if(b == null) return false;
	    	double dist = b.getDouble("dist");
	    	if(dist < closestCurveDistance) {
    			closestPointVal = new PointF(b.getFloat("X"), b.getFloat("Y"));
    			closestPointPx = new PointF(b.getFloat("PX"), b.getFloat("PY"));
	    		closestCurveDistance = dist;
	    		closestCurveIndex = i;
	    	}
    	}
    	Log.d("GraphDebug", "tap: closest curve is " + closestCurveIndex + " dist=" + closestCurveDistance);
    	return (closestCurveDistance < 1600);
    }
    
	/**
	 * The first marker in list order that reports a touch wins. Its index is kept in
	 * touchedMarkerIndex, which is -1 when no marker is touched.
	 */
	private int isTouchingMarker(PointF point) {
		touchedMarkerIndex = -1;
		for(int i=0; i< markers.size(); i++) {
			MarkerWidget marker = markers.get(i);
			int res = marker.isTouching(point);
			if(res != MarkerWidget.TOUCH_NONE) {
				touchedMarkerIndex = i; 
				return res; 
			}
		}
		return MarkerWidget.TOUCH_NONE;
	}

	/**
	 * Tracks one-finger drags and two-finger pinches. It always returns false so the view's click
	 * and long-click handling still runs.
	 */
	@Override
    public boolean onTouch(View v, MotionEvent event) {
    	PointF newFinger;
    	double dist;
    	
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        	firstFinger = new PointF(event.getX(), event.getY());
			markerTouchMode = isTouchingMarker(firstFinger);
			mode = ONE_FINGER_DOWN;
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
        	// Also sets isHorizontal from the finger layout, which picks the pinch axis. Spacing
        	// of 5 px or less does not start a pinch.
        	distBetweenFingers = spacing(event);
            // Set the dragging tolerance to the two fingers
            if (distBetweenFingers > 5f) {
                mode = TWO_FINGERS_DRAG;
            }
            break;

        // When either finger lifts after a drag or pinch, the next click is ignored. A press
        // without movement keeps ONE_FINGER_DOWN so onClick treats it as a tap.
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
            if(mode == ONE_FINGER_DRAG || mode == TWO_FINGERS_DRAG) { 
            	mode = AFTER_DRAG_IGNORE_TAP;
            }
            break;
        case MotionEvent.ACTION_MOVE:
        	if(mode == ONE_FINGER_DOWN ) {
                
        		newFinger = new PointF(event.getX(), event.getY());
                dist = Math.sqrt(Math.pow(firstFinger.x - newFinger.x,2) + Math.pow(firstFinger.y - newFinger.y, 2)); // distance from "click point" to here
                // Movement beyond 25 px from the press point turns the press into a drag.
                if(Math.abs(dist) > 25) {
            		mode = ONE_FINGER_DRAG;
               	}
         	}

            if (mode == ONE_FINGER_DRAG ) { 
            	PointF oldFirstFinger = firstFinger;
                firstFinger = new PointF(event.getX(), event.getY());
                //------------
                lastHScrolling = oldFirstFinger.x - firstFinger.x;
                lastVScrolling = oldFirstFinger.y - firstFinger.y;
                isHorizontal =  Math.abs(lastHScrolling) >=  Math.abs(lastVScrolling);
                if(markerTouchMode == MarkerWidget.TOUCH_NONE) { // no marker touched: scroll the plot
                	if(isHorizontal) {
                		scroll(lastHScrolling);
                		plot.setDomainBoundaries(minXY.x, maxXY.x, BoundaryMode.FIXED);
                		delayedBackToAutoPlot();
                	} else {
                		scrollY(-lastVScrolling);
                		plot.setRangeBoundaries(minXY.y, maxXY.y, BoundaryMode.FIXED);
                	}
                }
                if(markerTouchMode == MarkerWidget.TOUCH_TIP) { // move the marker itself
                	MarkerWidget marker = markers.get(touchedMarkerIndex);
                	if(marker.type == MarkerWidget.TYPE_X_MARKER) { // X marker
                		// The marker follows the finger: a move to the left gives a positive pan,
                		// which becomes a negative time shift.
                		moveMarkerByX(marker, -shiftForMarkerH(lastHScrolling));
                	 } else {
                 		// The sign is flipped only for x. A finger moving up gives a positive
                 		// lastVScrolling, which raises the value because y grows upward on screen.
                 		moveAnnotationByXY(marker, new PointF(-shiftForMarkerH(lastHScrolling), shiftForMarkerV(lastVScrolling)));
                 	}
                 }
                 if(markerTouchMode == MarkerWidget.TOUCH_BUBBLE) { // move the marker's bubble
                	dragBubble( markers.get(touchedMarkerIndex), lastHScrolling, lastVScrolling);
                 }
                
            	redrawAndUpdateMarkers();

            } 
             
            // The zoom factor is the old spacing divided by the new one. Spreading the fingers
            // from 200 px to 250 px gives 0.8, which narrows the window.
            if (mode == TWO_FINGERS_DRAG && event.getPointerCount() == 2) { // only if second finger remains down
            	float oldDist = distBetweenFingers;
                distBetweenFingers = spacing(event);

	            lastZooming = (oldDist / distBetweenFingers);
	            if(isHorizontal) {
		       		midPoint = (event.getX(0) + event.getX(1))/2;
                	zoom(lastZooming, midPoint);
                	plot.setDomainBoundaries(minXY.x, maxXY.x, BoundaryMode.FIXED);
                	delayedBackToAutoPlot();
                	Log.d("GraphDebug", String.format("new range=%f", maxXY.x - minXY.x));
        			// The new visible span is passed to expData after each horizontal pinch.
        			expData.setRange(maxXY.x - minXY.x);

            	} else {
		       		midPoint = (event.getY(0) + event.getY(1))/2;
                    zoomY(lastZooming, midPoint);
                	plot.setRangeBoundaries(minXY.y, maxXY.y, BoundaryMode.FIXED);
            	}
            	redrawAndUpdateMarkers();

            }
            
            break;
        }
		return false;
    }
	
	// if online, back to auto plot after 3 seconds
	private void delayedBackToAutoPlot() {
 		// While recording, a timer hands the domain back to automatic bounds 3 seconds after each
 		// scroll or zoom event. Each call makes its own Timer, and run executes on that timer's
 		// thread.
 		if(expData.online) { // if  online
	    	Timer autoTimer = new Timer();  
	    	autoTimer.schedule(new TimerTask() {  
	    	
	    	@Override  
		     public void run() {
		        Log.d("GraphDebug","got timeout");
	    		plot.setDomainBoundaries(minXY.x, maxXY.x, BoundaryMode.AUTO);
	    		expData.setRange(maxXY.x - minXY.x);
		     }
	    	}, 3000);// time in milliseconds
 		}
	}
    
	/**
	 * Scales the x window by scale around the data value under mid. That value stays at the same
	 * screen fraction: 0..100 with scale 0.5 and mid at a quarter of the width gives 12.5..62.5,
	 * and 25 is still a quarter across.
	 */
	private void zoom(float scale, float mid)  {
		float domainSpan = maxXY.x - minXY.x;
		float f = domainSpan * scale/2;
		
		float touchPointRatio = mid/plot.getWidth();
		float domainMid = minXY.x + touchPointRatio * domainSpan;
		float offsetL = domainSpan * scale *touchPointRatio;
		float offsetR = domainSpan * scale *(1-touchPointRatio);
	 	Log.d( "GraphDebug",String.format("prev[%f,%f], scale=%f mid=%f ratio=%f next[%f,%f]", minXY.x, maxXY.x, scale, mid, touchPointRatio, mid - offsetL , mid + offsetR));
		// Goes through setNewMinMax, so the zoomed window stays near the data's extent.
		setNewMinMax(domainMid - offsetL, domainMid + offsetR);
		
	}
	/**
	 * Scales the y window around the value under mid. The screen fraction is measured from the
	 * bottom, and the new limits are not clamped.
	 */
	private void zoomY(float scale, float mid)  {
		float rangeSpan = maxXY.y - minXY.y;
		
		float touchPointRatio = 1-mid/plot.getHeight();
		float rangeMid = minXY.y + touchPointRatio * rangeSpan;
		float offsetT = rangeSpan * scale *touchPointRatio;
		float offsetB = rangeSpan * scale *(1-touchPointRatio);
		minXY.y =rangeMid - offsetT;
		maxXY.y =rangeMid + offsetB;
 	}
	
	/**
	 * Converts a pixel pan into data seconds at the current zoom. A 60 s window across 600 px
	 * gives 0.1 s per pixel.
	 */
	private float shiftForMarkerH(float pan)  {
		float domainSpan = maxXY.x - minXY.x;
		float step = domainSpan/plot.getWidth();
		return pan * step;
	}
	private float shiftForMarkerV(float pan)  { // reversed!
		float rangeSpan = maxXY.y - minXY.y;
		float step = rangeSpan/plot.getHeight();
		return pan * step;
	}
	
	/**
	 * Shifts the x window by the pan converted to data units, within the limits set by
	 * setNewMinMax.
	 */
	private void scroll(float pan)  {
		float domainSpan = maxXY.x - minXY.x;
		float step = domainSpan/plot.getWidth();
		float offset = pan * step;
		
		setNewMinMax(minXY.x + offset, maxXY.x + offset);
    }
	/**
	 * The y window moves freely, with no clamp.
	 */
	private void scrollY(float pan)  {
		float rangeSpan = maxXY.y - minXY.y;
		float step = rangeSpan/plot.getHeight();
		float offset = pan * step;
		minXY.y += offset;
		maxXY.y += offset;
    }
	
	/**
	 * Keeps the window inside the data's time extent plus a margin of one twentieth of the current
	 * span on each side. A window that is too wide is rejected and nothing changes.
	 */
	private void setNewMinMax(float newMin,float newMax) {
		float newRange = newMax - newMin;
		// For example, data over 0..100 with a span of 20 gives a margin of 1, so the allowed area
		// is -1..101.
		float margin = (maxXY.x - minXY.x)/20;
		float minOK = (float) expData.firstX() - margin;
		float maxOK = (float) expData.lastX() + margin;
		// The window is shifted, keeping its width: a request of -5..15 becomes -1..19.
		if(newMin < minOK) { newMin = minOK; newMax = minOK + newRange;}
		if(newMax > maxOK) { newMax = maxOK; newMin = maxOK - newRange;}
		// Still out of bounds after shifting means the window is wider than the allowed area: a
		// span of 110 is shifted to -9..101, which fails this test and is discarded.
		if(newMin < minOK || newMax > maxOK) return;
		minXY.x = newMin;
		maxXY.x = newMax;
	}
	
    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
       float x = event.getX(0) - event.getX(1);
       float y = event.getY(0) - event.getY(1);
       // Fingers set further apart across than up and down make the next pinch act on the x axis.
       isHorizontal = Math.abs(x) > Math.abs(y);
       return (float) Math.sqrt(x * x + y * y);
    }
	
	@Override
	public void onClick(View v) {
		// Handles a tap. A tap in the legend goes to the listener; otherwise the tapped curve
		// becomes the axis curve. Ignored states fall through without acting.
		if(mode == AFTER_DRAG_IGNORE_TAP)  mode = NONE; // after a drag, ignore upcoming click
		else if (mode == ONE_FINGER_DRAG || mode == TWO_FINGERS_DRAG)  return; 
		
		else {
			XYGraphWidget widget = plot.getGraphWidget();
			final RectF GR = widget.getGridRect();

			// Only taps inside the grid count, and the legend sits inside the grid.
			if(GR.contains(firstFinger.x,firstFinger.y)) { 
				if(plot.getLegendWidget().containsPoint(firstFinger)) { // tap in legend is passed to the listener
		            Log.d("GraphDebug",String.format("tap inside legend"));
					mListener.onFragmentInteraction(GlobiLab.INTERACTION_LINE);

				} else {
					if (plot.getLegendWidget().containsPoint(firstFinger)) {
			            Log.d("GraphDebug",String.format("tap inside legend"));
					}

					// Each marker is tested against the tap, and the result is not used here.
					for(MarkerWidget marker: markers) {
			    		marker.isTouching(firstFinger);
			    	}
					if(isNearCurve(firstFinger)) {
						axisSensor = closestCurveIndex;
						formatCurves();
						// keepX keeps the current horizontal view, while the range labels and tick
						// formatter switch to the new axis curve.
						updateGraphFromData(true); // keep old range
					}
				}
	        } else {
	        	Log.d("GraphDebug","Touch outside of grid");
	        }
	   }
	}

	
	@Override
	public boolean onLongClick(View v) {
		// Returns true only for long presses inside the grid, which consumes the press so no click
		// follows. A long press that ends a drag is ignored, as in onClick.
		if(mode == AFTER_DRAG_IGNORE_TAP) {
			mode = NONE; // after a drag, ignore upcoming click
			return false; 
		}
		if (mode == ONE_FINGER_DRAG || mode == TWO_FINGERS_DRAG)  return false;
		XYGraphWidget widget = plot.getGraphWidget();
		final RectF GR = widget.getGridRect();
		if(GR.contains(firstFinger.x,firstFinger.y)) { 
			
            // A press near a curve adds an X marker at the nearest point's time. A press on a
            // marker opens its dialog, and a press anywhere else adds an annotation there.
            if(isNearCurve(firstFinger)) {
	        	Log.d("GraphDebug","long click. firstFinger=" + firstFinger.x + ","+firstFinger.y);
				addXMarker(closestCurveIndex, closestPointVal.x);
            } else {
            	if(isTouchingMarker(firstFinger) != MarkerWidget.TOUCH_NONE) {
    				final MarkerWidget marker = markers.get(touchedMarkerIndex);
    				if(marker.type == MarkerWidget.TYPE_ANNOTATION) { // annotation
	            		// show text dialog click	
    	        		final EditText input = new EditText(ctx);
    	        		// The dialog edits the annotation's text and also offers a photo from the
    	        		// camera or the gallery for its image.
    	        		input.setText(marker.getText());
    	        		input.setHint(marker.getTextHint());
    					new AlertDialog.Builder(ctx)
			    			.setTitle(R.string.annotation_options)
				            .setItems(new CharSequence[]
				    				{ ctx.getString(R.string.take_photo), ctx.getString(R.string.choose_from_gallery)}, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                    // The 'which' argument contains the index position
				                    switch(which) {
				                    	case 0: { // take photo
				                    		Log.d("GraphDebug", String.format("take photo"));
				                    		 // Asks a camera app to write the picture to temp.jpg
				                    		 // in the external storage root, tagged with the
				                    		 // line-graph camera request code.
				                    		 Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
				                    		takePictureIntent.putExtra( 
				                    		        MediaStore.EXTRA_OUTPUT, 
				                    		        Uri.fromFile(new File( 
				                    		                Environment.getExternalStorageDirectory(), 
				                    		                "temp.jpg"))); 
				                    		startActivityForResult(takePictureIntent, 
				                    		        GlobiLab.REQUEST_CAMERA_LINE); 
				                    	}
					                   	break;
					                   	case 1: { // choose from gallery
				                    		Log.d("GraphDebug", String.format("gallery"));

					                    	// Lets the user pick any image from external media,
					                    	// tagged with the line-graph gallery request code.
					                    	Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
					                    	photoPickerIntent.setType("image/*"); 
					                    	startActivityForResult(photoPickerIntent, 
					                    	        GlobiLab.SELECT_FILE_LINE);
					                    	}
					                    break; 
				                    	default:
				                    		Log.d("GraphDebug", String.format("nothing"));
				                    
				                    } // switch
				                } // onClick
				        	}) 
        		      		.setView(input)
        		    		.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
        		    			public void onClick(DialogInterface dialog, int whichButton) {
        		    			Editable value = input.getText();
        		    			// touchedMarkerIndex is read when Done is pressed, so it names the
        		    			// marker found by the long press.
        		    			setMarkerText(touchedMarkerIndex, value.toString()); // send text and index to selected marker
        		    			} // onClick
        		    		}) // done
        		    		.setNegativeButton(R.string.delete_annotation, new DialogInterface.OnClickListener() {
        		    			public void onClick(DialogInterface dialog, int whichButton) {
        		    				// Deleting an annotation goes through removeMarker, which also
        		    				// removes its widget from the plot.
        		    				removeMarker(touchedMarkerIndex);
     		    			} // onClick
        		    		}) // delete
        		    		.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
        		    			public void onClick(DialogInterface dialog, int whichButton) { }
        		    		}) // cancel
	    					.show();
    				} else { // X marker or curve fit: must delete
     					// X markers and fit labels can only be deleted; deleting a fit label also
     					// removes its regression curve through removeMarker.
     					new AlertDialog.Builder(ctx)
			    			.setTitle(String.format(getContext().getString(R.string.delete_s_), MarkerWidget.names[marker.type]))
			    			.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
        		    			public void onClick(DialogInterface dialog, int whichButton) { }
        		    		}) // cancel
			    			.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
	    		    			public void onClick(DialogInterface dialog, int whichButton) {
	    		    				removeMarker(touchedMarkerIndex);
 		    			} // onClick
    		    		}) // delete
			    			.show();
    				}
            	} else {
             		Log.d("GraphDebug", "Add annotation at " + firstFinger.x + ","+firstFinger.y);
            		// The plot converts the pixel position into data time and a normalized y
            		// value, which is the form addAnnotation expects.
            		double xVal =  widget.getXVal(firstFinger.x);
            		double yVal =  widget.getYVal(firstFinger.y);
            		addAnnotation(new PointF((float)xVal,(float)yVal));
            	}
            }
            // Redraws so a new marker, or any change from the dialog's set-up, appears at once.
            redrawAndUpdateMarkers();
			return true;

		}
		return false;
	}
}
