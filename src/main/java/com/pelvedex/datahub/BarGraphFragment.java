package com.pelvedex.datahub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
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
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.util.PixelUtils;
import com.androidplot.util.ValPixConverter;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.pelvedex.globilab.data.ExperimentData;
import com.pelvedex.globilab.data.OneSensorExpData;
import com.pelvedex.globilab.dialogs.MyListFrag;
import com.pelvedex.globilab.widgets.ColorPickerDialog;
import com.pelvedex.globilab.widgets.MarkerWidget;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BarGraphFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class BarGraphFragment extends Fragment implements
View.OnTouchListener,View.OnClickListener,View.OnLongClickListener,ColorPickerDialog.OnColorChangedListener
{
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private Context ctx;
    public boolean shown=false;
    private Bitmap newBitmap=null;

    XYPlot plot = null;
    ExperimentData expData = null;
    SimpleXYSeries series = null;
    OneSensorExpData data = null;

    BarFormatter formatter = null;

    Number[] series1Numbers =
            {1, 8, 5, 2, 7, 4,2,7,3,2};
    Number[] series2Numbers =
            {4, 6, 3, 8, 2, 10,2,4,5,5};

    private View rootView;

    ArrayList<MarkerWidget> markers;


    // for plot transformation: the min and max of x and y, used->mapped to pix
    private PointF minXY;
    private PointF maxXY;

    int axisSensor=0;

    // for touching the plot:
    static final int NONE  =0;
    static final int ONE_FINGER_DOWN= 1;
    static final int ONE_FINGER_DRAG=3;
    static final int TWO_FINGERS_DRAG=4;
    static final int AFTER_DRAG_IGNORE_TAP=5;
    int mode;
    int markerTouchMode;
    int touchedMarkerIndex;

    PointF firstFinger;
    float distBetweenFingers;
    float lastHScrolling;
    float lastVScrolling;


    /**
     * This pixel budget is shared by all bars. Together with minBarWidth and maxBars it sets the
     * bar width in updateGraphFromData.
     */
    private final int combinedBarWidth=900;
    private final int minBarWidth= 25;
    private final int maxBars=36;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment BarGraphFragment.
     */
    public static BarGraphFragment newInstance(String param1, String param2) {
        BarGraphFragment fragment = new BarGraphFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public BarGraphFragment() {
        // Required empty public constructor
    }
    public void setContext(Context parentCtx){this.ctx=parentCtx;}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // creating a layout from within a fragment:
        rootView = inflater.inflate(R.layout.fragment_bar_graph, container, false);

        rootView.setClickable(true);
        rootView.setOnClickListener(this);
        rootView.setOnLongClickListener(this);
        rootView.setOnTouchListener(this);

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d("GraphDebug","Line Graph: onResume");

        // The plot is built only once. Later onResume calls reuse it and only apply a waiting
        // bitmap.
        if(null==plot) {
            //set the plot
            plot = new XYPlot(getActivity(), "test title");
            markers=new ArrayList<MarkerWidget>();

            plot.getDomainLabelWidget().setText(getActivity().getString(R.string.time_s_));
            plot.getDomainLabelWidget().pack();
            // alternative way:
            plot.setDomainLabel(getActivity().getString(R.string.time_s_));
            plot.setRangeLabel(getActivity().getString(R.string.humidity_rh_));

            // plotting grid properties:
            Paint pBlack = new Paint();
            pBlack.setColor(Color.BLACK);
            Paint pThickBlack = new Paint();
            pThickBlack.setColor(Color.BLACK);
            pThickBlack.setStrokeWidth(3);
            Paint pYellow = new Paint();
            pYellow.setColor(Color.YELLOW);
            // no margins around the whole plot
            plot.setPlotMargins(0, 0, 0, 0);
            // no paddings for plot area
            plot.setPlotPadding(0, 0, 0, 0);
            // no margins around grids
            plot.getGraphWidget().setMargins(1, 1, 1, 1);
            //no padding inside grids
            plot.getGraphWidget().setPadding(1, 1, 1, 1);
            // rounded border
            plot.setBorderStyle(Plot.BorderStyle.ROUNDED, 10f, 10f);

            // axis labels, grid lines and origin lines:
            plot.getDomainLabelWidget().getLabelPaint().setColor(Color.BLACK);
            plot.getDomainLabelWidget().getLabelPaint().setTextSize(20); // in pixels
            plot.getDomainLabelWidget().pack();
            plot.getRangeLabelWidget().getLabelPaint().setColor(Color.BLACK);
            plot.getRangeLabelWidget().getLabelPaint().setTextSize(20);
            plot.getRangeLabelWidget().pack();
            plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.BLACK);
            plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.BLACK);
            plot.getGraphWidget().getDomainLabelPaint().setColor(Color.BLACK);
            plot.getGraphWidget().getRangeLabelPaint().setColor(Color.BLACK);
            plot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.BLACK);
            plot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.BLACK);
            plot.getGraphWidget().setDomainOriginLabelPaint(null);
            plot.getGraphWidget().setRangeOriginLabelPaint(null);

            plot.getGraphWidget().setBackgroundPaint(null); // sets graphWidget background to transparent
            // white background for the whole plot and for the grid area:
            plot.getBackgroundPaint().setColor(Color.WHITE);
            plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE);

            setLegendDim(1);

            // semi-transparent gray legend in the top right corner
            Paint bgPaint=new Paint();
            bgPaint.setColor(Color.LTGRAY);
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setAlpha(140);
            plot.getLegendWidget().setBackgroundPaint(bgPaint);
            plot.getLegendWidget().getTextPaint().setColor(Color.BLACK);
            plot.getLegendWidget().setPadding(10,10,1,10);
            plot.getLegendWidget().position(20,
                    XLayoutStyle.ABSOLUTE_FROM_RIGHT, 35,
                    YLayoutStyle.ABSOLUTE_FROM_TOP,
                    AnchorPosition.RIGHT_TOP);

            plot.getLegendWidget().setIconSizeMetrics(new SizeMetrics(15,
                    SizeLayoutType.ABSOLUTE, 15, SizeLayoutType.ABSOLUTE));
            plot.getLegendWidget().setDrawIconBackgroundEnabled(false);
            plot.getLegendWidget().setDrawIconBorderEnabled(false);

            // This depends on onCreateView having inflated rootView, which holds bar_layout.
            FrameLayout layout= (FrameLayout) rootView.findViewById(R.id.bar_layout);
            layout.addView(plot);

            // These are starting extents only. updateGraphFromData replaces them with the data's
            // extents.
            minXY=new PointF(0,0);
            maxXY=new PointF(10,10);

        }

        //special case: if the user just got back from editing an image, set the new one:
        if(newBitmap!=null) {
            setMarkerImage(newBitmap);
        }

    }

    void setLegendDim(int n){
        // At least 2 is used, so the legend is never smaller than 60 by 150 pixels. Each further
        // unit adds 30.
        if(n<2) n=2;
        plot.getLegendWidget().setSize(new SizeMetrics(n*30, SizeLayoutType.ABSOLUTE, 150,
                SizeLayoutType.ABSOLUTE));
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(GlobiLab.INTERACTION_BAR);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener. Otherwise attaching
            // fails with a ClassCastException.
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
        public void onFragmentInteraction(int code);
    }

    //////    specific methods for graphing      //////////

    public void setSensor(int iSens){
        // clearGraph makes a new blue formatter. The previous fill colour is saved first and
        // restored afterwards, so changing sensor keeps the user's colour.
        int lastColor=formatter.getFillPaint().getColor();
        clearGraph(iSens);
        formatter.getFillPaint().setColor(lastColor);
        updateGraphFromData();
    }
    public void setShown(boolean b){
        shown=b;
        if(shown) plot.redraw();
    }

    public void clearGraph(int sens){
        if (plot != null && markers!=null) {
            // A negative sens means keep the current axisSensor.
            if(sens>=0) axisSensor=sens;
            else sens=axisSensor;
            Log.d("GraphDebug", String.format("CLEAR BAR GRAPH"));

            // Markers are removed from the layout manager before the list is emptied. Otherwise
            // they would still be drawn.
            for (MarkerWidget m:markers) plot.getLayoutManager().remove(m);
            markers.clear();

            plot.clear();

            //setup the plot layout
            data=expData.getSensData(axisSensor);

            formatter=new BarFormatter();
            plot.addSeries(data, formatter);
            formatter.getFillPaint().setColor(Color.BLUE);

            // fixed range around the normalized [0,1] data:
            plot.setRangeBoundaries(-0.1,1.1, BoundaryMode.FIXED);

            plot.setRangeLabel(expData.getSensData(axisSensor).nameAndUnit);
            //domain:
            String tLabel=getActivity().getString(R.string.time_s_);
            if(expData.getDt()==0.0) tLabel=getActivity().getString(R.string.samples);
            plot.setDomainLabel(tLabel);
            // With dt zero every x is a sample index. The domain is padded by half a sample on
            // each side, with one tick per sample.
            if(expData.nSamp()>0&&expData.getDt()==0.0) {// if all x values are zero, all points are on one another in the x axis.
                plot.setDomainBoundaries(expData.firstX(sens)-0.5, expData.lastX(sens)+0.5, BoundaryMode.FIXED);
                plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);
                plot.setUserDomainOrigin(-1);
            }
            else{ double dt=Math.max(1,expData.getDt());
                plot.setUserDomainOrigin(-dt);
                plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL,2*dt);
            }
        }
    }

    public void updateGraphFromData(){
        // No samples means nothing to format or size, so the previous axes are kept.
        if(expData.nSamp()<1||null==plot) return;
        if(expData.getDt()==0.0) {// if all x values are zero, label the domain by sample number
        plot.setDomainValueFormat(new NumberFormat() {
            @Override
            public StringBuffer format(double v, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                // The sample index is truncated to an int and shown one-based, so index 0 reads as
                // 1.
                return new StringBuffer(String.format("%d", (int) (v) + 1));
            }

            @Override
            public StringBuffer format(long l, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                return null;
            }

            @Override
            public Number parse(String s, ParsePosition parsePosition) {
                return null;
            }


            });}

            plot.setRangeValueFormat(new NumberFormat() {
            // create a simple decimal formatter
            DecimalFormat df = new DecimalFormat("#.#");

            @Override
            //changes the range labels to renormalize the data: [0,1] ->[Min,Max]
            public StringBuffer format(double d, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                // The plotted values are normalized to [0,1]. Each tick is mapped back to the
                // sensor's own units before formatting, so the labels show real readings.
                return df.format(expData.renormVal(d, axisSensor), stringBuffer, fieldPosition);
            }

            @Override
            public StringBuffer format(long l, StringBuffer stringBuffer, FieldPosition fieldPosition) {return null;}

            @Override
            public Number parse(String s, ParsePosition parsePosition) {
                return null;
            }
        });

            BarRenderer renderer=((BarRenderer) plot.getRenderer(BarRenderer.class));
            if(expData.nSamp()<maxBars) {
                // Bars share combinedBarWidth pixels, capped at 140 each. With 10 samples each bar
                // is 900/10 = 90 px; with 5 samples 180 is cut to 140. The division is safe
                // because the check above guarantees at least one sample.
                renderer.setBarWidth(Math.min(140, combinedBarWidth/expData.nSamp()));
            }
            else renderer.setBarWidth(minBarWidth);

            // adapting the grid to the x axis measures. Because the bars are centered, the grid on
            // both sides of those bars is expanded by dt/2.
            float minx = (float)expData.firstX();
            float maxx = (float)expData.lastX();
            // At most 36 bars are shown at once (maxBars). Offline data shows the first 36
            // samples, ending at getT(35). Online data shows the newest 36, starting at
            // getT(nSamp-36), so the view follows incoming samples.
            if(expData.nSamp()>maxBars) {
            if(!expData.online) maxx=(float)expData.getT(maxBars-1);
            else{
                maxx = (float) expData.lastX(); minx = (float) expData.getT(expData.nSamp() - maxBars);
            }}
            float dt = (float)expData.getDt();
            // A zero step means x holds sample indices, so one unit per bar is used.
            if(dt==0) dt=1;
            // now expand by 0.5 timesteps in each side so the sample will be in the middle of each bar
            minXY=new PointF(minx-dt/2, -0.1f);
            maxXY=new PointF(maxx+dt/2, 1.1f);
            plot.setDomainBoundaries(minXY.x,maxXY.x, BoundaryMode.FIXED);

            plot.redraw();
    }

    public void revert(){
        updateGraphFromData();
        redrawAndUpdateMarkers();
    }

    @Override
    public void colorChanged(int color) {
        formatter.getFillPaint().setColor(color);
        plot.redraw();
    }

    @Override
    public void colorPickerDismissed() {}

    public void changeColor(int iSens){
        // The picker opens only once clearGraph has made a formatter. The chosen colour goes to
        // that formatter through colorChanged, and iSens is only logged.
        if(null!=formatter){
            Log.d("GraphDebug", String.format("change color for sens %d", iSens));
            ColorPickerDialog picker=new ColorPickerDialog(ctx,this,formatter.getFillPaint().getColor());
            picker.show();
        }
    }

    //////  Annotations stuff ////////

    private void redrawAndUpdateMarkers(){
        for (MarkerWidget marker: markers) repositionMarker(marker);
        plot.redraw();
    }

    public void repositionMarker(MarkerWidget m){
        // Only annotation markers (TYPE_ANNOTATION) are placed again. Other types keep their pixel
        // position.
        if(m.type==MarkerWidget.TYPE_ANNOTATION){ // annotation marker
            moveAnnotationToXY(m,new PointF((float) m.xVal, (float) m.yVal),false);
        }
    }

    public void moveAnnotationByXY(MarkerWidget m, PointF delta){
        moveAnnotationToXY(m,new PointF((float)(m.xVal+delta.x),(float)(m.yVal+delta.y)),false);
    }
    // This method returns a bitmap from the assets
    private Bitmap getBitmapFromAsset(String strName)
    {
        AssetManager assetManager = ctx.getAssets();

        InputStream istr;
        Bitmap bitmap=null;
        try {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            // bitmap stays null
        }

        return bitmap;
    }

    private Bitmap getBitmapFromUserPath(String name){
        return BitmapFactory.decodeFile(name);
    }

    public void moveAnnotationToXY(MarkerWidget m, PointF val, boolean create){
        m.xVal=val.x;
        // The marker keeps its position in data units. Pixels are worked out from the current
        // minXY and maxXY, so the marker stays on its data point after scrolling.
        double px=xValToPix(val.x,false);
        m.yVal=val.y;
        double py=yValToPix(val.y,false);

        // A new marker is placed with position. An existing one is moved with moveTo.
        if(create) m.position((float)px,(float)py);
        else m.moveTo((float) px, (float) py);

        m.pack();
        plot.redraw();
    }

    public void dragBubble(MarkerWidget m, float incX, float incY){
        m.moveBubbleBy(incX,incY);
    }

    public MarkerWidget addAnnotation(PointF val){
        MarkerWidget newMarker=new MarkerWidget(plot.getLayoutManager(),
                new SizeMetrics(PixelUtils.dpToPix(10),
                        SizeLayoutType.ABSOLUTE, PixelUtils
                        .dpToPix(10), SizeLayoutType.ABSOLUTE), 0, MarkerWidget.TYPE_ANNOTATION);
        // positioned at its x & y by moveAnnotationToXY below

        moveAnnotationToXY(newMarker, val, true);
        markers.add(newMarker);

        return newMarker;
    }

    public void removeMarker(int i){
        MarkerWidget marker= markers.get(i);
        plot.getLayoutManager().remove(marker);
        markers.remove(i);
        redrawAndUpdateMarkers();
    }

    public void setMarkerText(int i,String s){
        MarkerWidget marker= markers.get(i);
        marker.setText(s);
        redrawAndUpdateMarkers();
    }

    public void setMarkerImage(Bitmap bm){
        // The bitmap can arrive before onResume has built the markers. It is then kept in
        // newBitmap and applied by onResume.
        if(markers==null){
            // The markers weren't initialized yet, so keep this bitmap for the next call to onResume().
            newBitmap=bm;
        }
        else {
            // This uses the marker found by the last touch test, so it must come after a touch
            // that hit a marker. Markers built anew since then no longer hold it.
            if(touchedMarkerIndex<markers.size()) {
                MarkerWidget marker = markers.get(touchedMarkerIndex);
                marker.setImage(bm);
                redrawAndUpdateMarkers();
            }
            newBitmap=null;// the bitmap is set, nothing is waiting for onResume()
        }
    }

    public void addMarkersFromFile(ArrayList<Bundle> list, int source){
        MarkerWidget marker=null;
        for(Bundle b:list) {
            boolean isLine=b.getBoolean("isLine");
            if(!isLine) {
                int iSens=0;
                float X = b.getFloat("X");          float Y = b.getFloat("Y");
                switch (b.getInt("type")) {
                    case MarkerWidget.TYPE_ANNOTATION: // annotation marker
                        Log.d("GraphDebug",String.format("read XY=(%f,%f). renorm Y=%f",X,Y,expData.normVal(Y,iSens)));
                        // Files store Y in sensor units, as packMarkersForSave writes it. normVal
                        // brings it back to the plot's [0,1] scale. Sensor 0 is always used here.
                        marker=addAnnotation(new PointF(X,(float)expData.normVal(Y,iSens)));
                        marker.setText(b.getString("text"));
                        String imageFile=b.getString("imageFile");
                        if(imageFile!=null) {
                            Bitmap bmp;
                            // Source EXPERIMENTS_GLOBI loads the image from the app assets. Any other
                            // source treats the name as a file path. A failed load passes a null
                            // bitmap on.
                            if(source==MyListFrag.EXPERIMENTS_GLOBI) {bmp=getBitmapFromAsset(imageFile);} // image from the assets
                            else {bmp=getBitmapFromUserPath(imageFile);}
                            marker.setImage(bmp);
                        }
                        // The bubble offset is applied after addAnnotation, which has placed the
                        // marker at its data point.
                        marker.setOffsetTo(b.getFloat("xOffset"),b.getFloat("yOffset"));
                        break;
                    default:
                        break;
                }
            }}
            redrawAndUpdateMarkers();

    }

    public ArrayList<Bundle> packMarkersForSave(){
        ArrayList<Bundle> list=new ArrayList<Bundle>();
        for(MarkerWidget m:markers) {
            Bundle b = new Bundle();
            b.putBoolean("isLine", false);
            b.putInt("markerType",m.type);
            b.putInt("iSens",m.curveIndex);
            b.putFloat("X",(float)m.xVal);
            // Y is saved in sensor units through renormVal, so the file does not depend on the
            // normalization.
            b.putFloat("Y",(float)expData.renormVal(m.yVal,m.curveIndex));
            b.putString("text", m.getText());
            b.putBoolean("hasImage",m.hasImage());
            b.putFloat("xOffset",m.getOffset().x);
            b.putFloat("yOffset",m.getOffset().y);
            list.add(b);
        }
        return list;
    }

    public ArrayList<Bitmap> packImagesForSave(){
        ArrayList<Bitmap> list=new ArrayList<Bitmap>();
        for(MarkerWidget m:markers) {
            if(m.hasImage()){
                // Only markers that have an image add an entry. The list lines up with the markers
                // only when every marker has an image.
                list.add(m.getImage());
            }
        }
        return list;
    }


    //// coordinate translation:
    // for x && y separately:

    private double xValToPix(double relVal, boolean debug){
        // get the gridRect, with its dims since they might have changed:
        RectF gridRect = plot.getGraphWidget().getGridRect();
        double px=ValPixConverter.valToPix(relVal, minXY.x, maxXY.x, gridRect.width(), false);// x scale not inverted
        return px+gridRect.left;
    }
    private double yValToPix(double relVal, boolean debug){
        // get the gridRect, with its dims since they might have changed:
        RectF gridRect = plot.getGraphWidget().getGridRect();

        // pixel y grows downwards while values grow upwards, so the scale is inverted:
        double py=ValPixConverter.valToPix(relVal, minXY.y, maxXY.y, gridRect.height(), true);
        return py+gridRect.top;
    }

    /////////        Touch feedback:     //////////

    private int isTouchingMarker(PointF p){
        // The index is -1 unless a marker is hit. The first marker in list order wins. Callers
        // that read touchedMarkerIndex later depend on the last call having found a marker.
        touchedMarkerIndex=-1;//default
        int res;
        for(int i=0;i<markers.size();i++){
            MarkerWidget m=markers.get(i);
            res=m.isTouching(p);
            if(res!=MarkerWidget.TOUCH_NONE) {
                touchedMarkerIndex=i;
                return res;
            }
        }
        return MarkerWidget.TOUCH_NONE;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        double dist;
        int mAction=event.getAction() & MotionEvent.ACTION_MASK;
        PointF nf;
        switch (mAction) {
        case MotionEvent.ACTION_DOWN:
            firstFinger= new PointF(event.getX(),event.getY());
            //markerTouchMode: 0 = no marker, 1 = bubble, 2 = annotation
           markerTouchMode=isTouchingMarker(firstFinger); mode = ONE_FINGER_DOWN; break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            // A finished drag leaves the mode at AFTER_DRAG_IGNORE_TAP. The click or long click
            // the framework sends afterwards is then ignored once, instead of adding or editing a
            // marker.
            if(mode==ONE_FINGER_DRAG||mode==TWO_FINGERS_DRAG) mode=AFTER_DRAG_IGNORE_TAP;
            break;

        case MotionEvent.ACTION_MOVE:
            if(mode==ONE_FINGER_DOWN) {//meaning that press didn't start a move yet
                    nf=new PointF(event.getX(),event.getY());
                    dist=Math.sqrt(Math.pow(firstFinger.x-nf.x,2)+Math.pow(firstFinger.y-nf.y,2));
                    //now compare distance to touch sensitivity:
                    dist=Math.abs(dist);
                    // Movement up to 25 px from the down point still counts as a tap. Only beyond
                    // that does the gesture become a drag.
                    if(dist>25) mode=ONE_FINGER_DRAG;
            }
            if(mode==ONE_FINGER_DRAG){
                PointF oldFirstFinger=firstFinger;
                firstFinger=new PointF(event.getX(),event.getY());
                // This is the old position minus the new one, so a finger moving right gives a
                // negative pan. Passing it to scroll moves the window left, so the data follows
                // the finger.
                lastHScrolling=oldFirstFinger.x-firstFinger.x;
                lastVScrolling=oldFirstFinger.y-firstFinger.y;
                if(markerTouchMode==MarkerWidget.TOUCH_NONE) { // no marker has been touched
                    scroll(lastHScrolling);
                    // scroll only changes minXY and maxXY. The plot needs its boundaries set again
                    // to show the new window.
                    plot.setDomainBoundaries(minXY.x, maxXY.x, BoundaryMode.FIXED);
                }

                if(markerTouchMode==MarkerWidget.TOUCH_BUBBLE){
                    // bubble drag directional text
                    dragBubble(markers.get(touchedMarkerIndex), lastHScrolling, lastVScrolling);
                }
                if(markerTouchMode==MarkerWidget.TOUCH_TIP) {// the marker itself is dragged
                    MarkerWidget marker=markers.get(touchedMarkerIndex);
                    // TYPE_X_MARKER markers cannot be dragged.
                    if(marker.type!=MarkerWidget.TYPE_X_MARKER) {
                        // because it's based on incremental scrolling, the horizontal should be negative to make the points follow
                        moveAnnotationByXY(marker, new PointF(-shiftForMarkerH(lastHScrolling), shiftForMarkerV(lastVScrolling)));
                    }
                }
                // Marker pixel positions are worked out from minXY and maxXY, so they must be
                // placed again after every scroll or drag.
                redrawAndUpdateMarkers();
            }

            break;
        }
        // Returning false lets the view's click and long-click listeners still fire. Those
        // listeners depend on firstFinger and mode set here.
        return false; // allow others (the activity) to deal with this
    }
/**
 * This turns a pixel pan into domain units. With a 20-unit window on a 1000 px plot, a 50 px pan
 * is 1 unit.
 */
private float shiftForMarkerH(float pan){
    float width=maxXY.x-minXY.x;
    float unitsPerPix=width/plot.getWidth();
    return pan*unitsPerPix;
}
    private float shiftForMarkerV(float pan){
        float height=maxXY.y-minXY.y;
        float unitsPerPix=height/plot.getHeight();
        return pan*unitsPerPix;
    }


    private void scroll(float pan) {
        float width=maxXY.x-minXY.x;
        float unitsPerPix=width/plot.getWidth();
        float shiftXUnits=pan*unitsPerPix;
        minXY.x += shiftXUnits;
        maxXY.x += shiftXUnits;
    }


    @Override
    public boolean onLongClick(View view) {
        // Like onClick, a long press that follows a drag is ignored once and the mode is reset.
        if(mode==AFTER_DRAG_IGNORE_TAP) {
            mode=NONE;
            return false;
        }
        if(mode==ONE_FINGER_DRAG||mode==TWO_FINGERS_DRAG)return false;
        XYGraphWidget grPlot = plot.getGraphWidget();
        RectF gridRect = grPlot.getGridRect();

        // firstFinger holds the point of the last ACTION_DOWN. A long press on empty grid adds an
        // annotation there. A long press on a marker opens its edit dialog.
        if (gridRect.contains(firstFinger.x, firstFinger.y)) {
            if(isTouchingMarker(firstFinger)!=MarkerWidget.TOUCH_NONE) {
                MarkerWidget marker = markers.get(touchedMarkerIndex);
                if(marker.type==MarkerWidget.TYPE_ANNOTATION) {// for an annotation marker: set up an edit dialog
                    final EditText input = new EditText(ctx);
                    input.setText(marker.getText());
                    input.setHint(marker.getTextHint());
                    AlertDialog dialog = new AlertDialog.Builder(ctx)
                            .setTitle(R.string.annotation_options)
                            .setItems(new CharSequence[]{ctx.getString(R.string.take_photo), ctx.getString(R.string.choose_from_gallery)},

                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    switch (i) {
                                                        case 0: // take photo
                                                            Log.d("GraphDebug", String.format("take photo"));
                                                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                                                            // The result comes back through onActivityResult
                                                            // with request code REQUEST_CAMERA_BAR for the camera
                                                            // and SELECT_FILE_BAR for the gallery.
                                                            startActivityForResult(cameraIntent, GlobiLab.REQUEST_CAMERA_BAR);
                                                            break;
                                                        case 1: // get from gallery
                                                            Log.d("GraphDebug", String.format("gallery"));
                                                            Intent intent = new Intent(Intent.ACTION_PICK,
                                                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                            intent.setType("image/*");
                                                            startActivityForResult(intent, GlobiLab.SELECT_FILE_BAR);
                                                            break;
                                                        default:
                                                            Log.d("GraphDebug", String.format("nothing"));
                                                            break;
                                                    }
                                                }
                                            }

                            )
                            .setView(input)
                            .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Editable value = input.getText();
                                    setMarkerText(touchedMarkerIndex, value.toString());
                                }
                            })
                            .setNegativeButton(R.string.delete_annotation, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    removeMarker(touchedMarkerIndex);
                                }
                            })
                            .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                }}

            else{//add Annotation:
                Log.d("GraphDebug", "Add annotation at "+firstFinger.x +","+firstFinger.y);

                // The grid widget converts the press position into the plot's data values, so the
                // new marker starts on the data scale.
                double xVal=grPlot.getXVal(firstFinger.x);
                double yVal=grPlot.getYVal(firstFinger.y);

                addAnnotation(new PointF((float) xVal, (float) yVal));
            }
            redrawAndUpdateMarkers();
            return true;
        }
        return false;

    }

    @Override
    public void onClick(View view) {
        if(mode==AFTER_DRAG_IGNORE_TAP) {//ignore the tap that ends a drag
            mode=NONE;
            return;
        }
        if(mode==ONE_FINGER_DRAG||mode==TWO_FINGERS_DRAG)return;
        XYGraphWidget grPlot = plot.getGraphWidget();
        RectF gridRect = grPlot.getGridRect();

        if (gridRect.contains(firstFinger.x, firstFinger.y)) {
                // the legend is set to the top right of the grid
                if(plot.getLegendWidget().containsPoint(firstFinger)){
                    Log.d("GraphDebug", String.format("tap inside legend"));
                    // A tap inside the legend is passed to the host activity as INTERACTION_BAR.
                    // mListener is null after onDetach.
                    mListener.onFragmentInteraction(GlobiLab.INTERACTION_BAR);
                }else{
                    if(plot.getLegendWidget().containsPoint(firstFinger)){
                        Log.d("GraphDebug", String.format("tap inside legend"));
                    }

                    for (MarkerWidget m:markers) {
                        m.isTouching(firstFinger);
                    }
                }
        } else {
            Log.d("GraphDebug", "Touch outside of grid");
        }

    }
}
