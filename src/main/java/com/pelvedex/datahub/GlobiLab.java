/*
 * Main screen of the app: it hosts five data views (line graph, bar graph, table, meters, map) in
 * one container and shows one at a time by hiding the rest. It talks to a Bluetooth data logger
 * through myBluetooth, or to the device's own sensors through DeviceSensors. Connection events,
 * logger messages, tablet samples, wizard events and setup dismissal all arrive on the single
 * mHandler, which parses them, feeds ExperimentData and refreshes every view through
 * updateAllViews. An experiment starts when its first sample (count 0) arrives, not when run is
 * pressed. The flags isRunning, gettingExperimentsTable, downloadingExperiment and discSetup stop
 * meter polling while another exchange with the logger is in progress.
 */
package com.pelvedex.datahub;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelvedex.globilab.communication.myBluetooth;
import com.pelvedex.globilab.communication.myMessageParser;
import com.pelvedex.globilab.communication.myMessageSender;
import com.pelvedex.globilab.data.ExperimentData;
import com.pelvedex.globilab.device.DeviceSensors;
import com.pelvedex.globilab.device.GlobiDevice;
import com.pelvedex.globilab.device.Sensors;
import com.pelvedex.globilab.dialogs.BTWizard;
import com.pelvedex.globilab.dialogs.CurveSetup;
import com.pelvedex.globilab.dialogs.DiscSetup;
import com.pelvedex.globilab.dialogs.ExperimentsTable;
import com.pelvedex.globilab.dialogs.MeterSetup;
import com.pelvedex.globilab.dialogs.MyListFrag;
import com.pelvedex.globilab.dialogs.StatTable;
import com.pelvedex.globilab.filer.CSVHandler;
import com.pelvedex.globilab.filer.PdfHandler;
import com.pelvedex.globilab.filer.myFiler;
import com.pelvedex.globilab.filer.myXML;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;

/**
 * This is the main activity - device interaction and its associated data (memory, connected sensors etc.).
 */
public class GlobiLab extends FragmentActivity
		implements ToolbarFragment.OnFragmentInteractionListener,
		LineGraphFragment.OnFragmentInteractionListener,
		BarGraphFragment.OnFragmentInteractionListener,
		MetersFragment.OnFragmentInteractionListener,
		MyMapFragment.OnFragmentInteractionListener,
		TableFragment.OnFragmentInteractionListener
{
	/**
	 * When true, the app name, the connect and delete menu titles and two setup toasts use the
	 * "_ward" string resources instead of the default ones.
	 */
	public static boolean brandWard=true;
	/**
	 * Decides how a disconnection resets the logger: true clears its state, false switches its
	 * type to GlobiDevice.DEMO.
	 */
	public static boolean internalSensorsEnabled = false;
	/**
	 * Static flag set at the end of onPause and cleared at the end of onResume.
	 */
	public static boolean isPaused=false;
	/**
	 * Set in onCreate by masking the configuration with SCREENLAYOUT_SIZE_MASK, so it holds one of
	 * the Configuration SCREENLAYOUT_SIZE constants that onPrepareOptionsMenu compares against.
	 */
	public static int screenLayout=0;  // switch(layout)-> x1=small, x2=medium, x3=large, x4=xlarge 
	/**
	 * Display density factor taken from DisplayMetrics in onCreate; it stays 1 until then.
	 */
	public static float logicalDensity=1;
	
	
	/**
	 * Filled in onCreate from the branded or default resource; used in the action bar titles and
	 * the close dialog.
	 */
	private static String appName=null;
	/**
	 * Passes the throwable to the ACRA error reporter without rethrowing it, so the caller keeps
	 * running.
	 */
	public static void catchReport(Throwable t){
		ACRA.getErrorReporter().handleException(t);
	}
	
	// ====== Communication (message types) ======
	public static final int KEEP_ACTIVE_SENSOR=-1;
	/**
	 * View ids taken by setView. A saved experiment's viewType is passed straight to setView when
	 * a file is opened, so stored files use this same numbering.
	 */
	public static final int VIEW_LINE=1,VIEW_BAR=2,VIEW_TABLE=3,VIEW_METERS=4,VIEW_MAP=5;
	/**
	 * Codes the toolbar fragment sends through onFragmentInteraction(int): bar opens the sensor
	 * list, line opens the curve setup dialog.
	 */
	public static final int INTERACTION_BAR=1,INTERACTION_LINE=2;
	public static final int MESSAGE_TOAST=1;
	/**
	 * Connection states sent by myBluetooth; for CONNECTED and DISCONNECTED, msg.obj carries the
	 * device name as a String.
	 */
	public static final int MESSAGE_CONNECTING=2,MESSAGE_CONNECTED=3,MESSAGE_DISCONNECTED=4;
	
	/**
	 * msg.obj carries the raw message bytes. Byte 2 is the message id, and in status messages byte
	 * 3 holds the device's last operation.
	 */
	public static final int MESSAGE_GOT_LOGGER_MSG=5;
	/**
	 * msg.obj is a setup Bundle, forwarded to the device as LOGGERCMD_SETUP only for labdisc
	 * loggers.
	 */
	public static final int MESSAGE_UPDATE_LOGGER_OF_SETUP_CHANGE=6;
	/**
	 * msg.arg1 selects the toast: 0 shows none, 1 means the device is running, any other value
	 * means it is busy setting up.
	 */
	public static final int MESSAGE_UPDATE_SETUP_OF_CHANGE_FROM_LOGGER=7;

	/**
	 * Posted by dismissSetup; the handler clears discSetup, which lets the meter timer send
	 * requests again.
	 */
	public static final int MESSAGE_SETUP_DISMISSED=8;	
	public static final int MESSAGE_BTWIZ_STARTED=9;
	public static final int MESSAGE_BTWIZ_NEWDEVICE=10;
	public static final int MESSAGE_BTWIZ_DO_PAIRING=11;
	/**
	 * Request codes for picking a marker image. onActivityResult keeps only the low 12 bits of the
	 * incoming code; all four values are below 4096, so 1234 & 0xFFF is still 1234 and they match
	 * unchanged.
	 */
	public static final int REQUEST_CAMERA_LINE=1234,SELECT_FILE_LINE=1235,REQUEST_CAMERA_BAR=1236,SELECT_FILE_BAR=1237;
	
	/**
	 * Tablet sampling events: for ONLINE, arg1 is the sample index and obj is the sample Bundle.
	 */
	public static final int MESSAGE_GOT_TABLET_ONLINE=12;
	public static final int MESSAGE_GOT_TABLET_STOP=13;
	/**
	 * Delay passed with each LOGGERCMD_SEND_NEXT_PACKET command in the download chain.
	 */
	public static final int timeoutDelayMS=500;
	
	/**
	 * Created in onCreate with mHandler, so connection and message events come back to this
	 * activity's handler.
	 */
	private myBluetooth BT=null;
	String[] lastListOptions;
	/**
	 * Holds the connected device's type and settings. Most branches test isLogger, isLabdisc,
	 * isDymo or isTabletOnly on it.
	 */
	private GlobiDevice logger=null;	
	/**
	 * Built-in device sensors, used alone when no logger is connected and added to logger
	 * experiments when active.
	 */
	private DeviceSensors tablet=null;
	/**
	 * Non-null only while the setup dialog is open. While it is set, the meter timer sends no
	 * requests and setup-change messages update it.
	 */
	private DiscSetup discSetup=null; // setup
	private MeterSetup meterSetup=null; // meter setup
	private ExperimentData expData=null; // data
	/**
	 * Created when the download button is pressed and filled row by row from LOGGERMSG_EXP_DATA
	 * replies.
	 */
	private ExperimentsTable expTable=null; // data
	/**
	 * Number of packets expected for the experiment being downloaded, computed when packet 0
	 * arrives.
	 */
	private int packetsInCurrentDownload=0;
	/**
	 * Progress dialog for the current download, created on packet 0 and dismissed after the last
	 * packet.
	 */
	private ProgressDialog downloadExpProgress=null;
	/**
	 * Created on MESSAGE_BTWIZ_STARTED. NEWDEVICE messages add to it, so they must come after a
	 * STARTED message.
	 */
	private BTWizard btwiz=null;
	
	
    /**
     * The three drawer fields are only set on layouts without a toolbar container. They stay null
     * otherwise, which is why every use checks for null.
     */
    private DrawerLayout mDrawerLayout=null;
    private LinearLayout mDrawerToolbar=null;
	private ActionBarDrawerToggle mDrawerToggle=null;
    
	
	
    // ============== View Fragments & Initialization ====================
	private LineGraphFragment lineGraphFragment=new LineGraphFragment(); // line
	/**
	 * The view fragments are built when the activity object is built, so onCreate can pass them
	 * data before adding them to the layout.
	 */
	private BarGraphFragment barGraphFragment=new BarGraphFragment(); // bar 
	private TableFragment tableFragment=new TableFragment(); // table 
	private MetersFragment metersFragment=new MetersFragment(); // meters 
	private MyMapFragment mapFragment=new MyMapFragment(); // map 
	private myFiler filer =new myFiler(this);
	
	/**
	 * setView hides every fragment in this array before showing one, so a new view fragment must
	 * also be listed here or it would stay visible.
	 */
	Fragment [] viewFragmentsList={
		lineGraphFragment,
		barGraphFragment,
		tableFragment,
		metersFragment,
		mapFragment
	};	
	
	
	// =============== BT connection & timing t/o ========================
	private boolean tryAutoRecovery=false;
	/**
	 * Name of the last device chosen from the menu or paired in the wizard; onResume reconnects to
	 * it.
	 */
	private String lastConnection=null;
	/**
	 * Wall-clock time in milliseconds recorded in onPause; onResume uses it to limit reconnection.
	 */
	private long disconnectionTime=0;
	/**
	 * True from the first sample of an experiment until a stop. It blocks meter polling, downloads
	 * and file loading during a run.
	 */
	private boolean isRunning=false;
	

	/**
	 * Builds the communication objects before handing them to the fragments, since
	 * metersFragment.set and the graph fragments need logger, tablet and expData to already exist.
	 */
	@Override
  	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState)
	{
		// The ward name replaces the default whenever brandWard is true.
		appName=getString(R.string.app_name);
		if (brandWard)appName=getString(R.string.app_name_ward);
		Log.d("ACER",String.format("GlobiLab: onCreate()"));
		// The fragments are this activity's own fields, set up below, so none is restored from a
		// saved state.
		super.onCreate(null);
		

	    // Every object created here reports back through mHandler.
	    BT=new myBluetooth(this,mHandler);
		logger=new GlobiDevice(mHandler);
		tablet=new DeviceSensors(this,mHandler);
		expData = new ExperimentData();
		
		// pass handle to the graph drawing fragments
        lineGraphFragment.setContext(this);
        lineGraphFragment.expData=expData;
        barGraphFragment.setContext(this);
        barGraphFragment.expData=expData;
        mapFragment.expData=expData;
        tableFragment.expData=expData;
        Sensors.ctx=this;
        metersFragment.set(this,logger,tablet);
	
		// After 2000 ms the timer thread asks the UI thread to refresh the meters' device, because
		// fragment views may only be touched on the UI thread.
		Timer delayTimer = new Timer();
		delayTimer.schedule(new TimerTask(){
    		public void run() {
    			runOnUiThread(new Runnable() 
    			{
    		         public void run()
    		         {
    	
    					metersFragment.updateDevice(true);
    		         }
    			 });
    		}
		}, 2000);
		// the toolbar for large/medium screens
		setContentView(R.layout.activity_app_main);

        // The masked value keeps only the size class, for example SCREENLAYOUT_SIZE_XLARGE, which
        // decides which meter counts and file items the menu offers.
        screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        logicalDensity = metrics.density;
         
		// The transaction starts after setContentView, because the containers it adds to must
		// already be in the layout.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
        // Only layouts with a toolbar container take this branch.
        if (findViewById(R.id.fragment_container_toolbar) != null) {
	        ToolbarFragment toolbar = new ToolbarFragment();
	        toolbar.setArguments(getIntent().getExtras());
	        transaction.add(R.id.fragment_container_toolbar, toolbar);
	        
        }
        else{
        	// this it the side draw for small devices
        	Log.d("LabTrace","Main:onCreate() - small device");
            // Small screens put the toolbar in a side drawer opened from the action bar home
            // button.
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        	mDrawerToolbar = (LinearLayout) findViewById(R.id.left_drawer);
        	mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
        		public void onDrawerClosed(View view) {
        		}
        		public void onDrawerOpened(View drawerView) {
        		}
        	};
        	Log.d("LabTrace","Main:onCreate() mDrawerLayout:"+mDrawerLayout.toString());
        	Log.d("LabTrace","Main:onCreate() mDrawerToggle:"+mDrawerToggle.toString());
        	// Set the drawer toggle as the DrawerListener
        	mDrawerLayout.setDrawerListener(mDrawerToggle);
            // getActionBar exists only from API 11, so older devices get the drawer without the
            // home button.
            if(Build.VERSION.SDK_INT >= 11) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
                getActionBar().setHomeButtonEnabled(true);
            }        	
        	
        	
        }
        
        // All five views share one container and are all added at once. Switching views later only
        // hides and shows them, so their state is kept.
        transaction.add(R.id.fragment_container_views, lineGraphFragment);
        transaction.add(R.id.fragment_container_views, barGraphFragment);
        transaction.add(R.id.fragment_container_views, tableFragment);
        transaction.add(R.id.fragment_container_views, mapFragment);
        transaction.add(R.id.fragment_container_views, metersFragment);
        transaction.commit();
        
    	// The map needs Google Play services. A fixable problem shows the services error dialog,
    	// and any other problem only shows a toast while the rest of the app carries on.
    	int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
    	int code=GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        Log.d("LabTrace",String.format("Google Play services code = %d",code));
    	if (code!=ConnectionResult.SUCCESS) {
    		if(GooglePlayServicesUtil.isUserRecoverableError(code)) {
    		    GooglePlayServicesUtil.getErrorDialog(code, this, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
    		} else {
    		    Toast.makeText(this, "Map display is not supported on this device", Toast.LENGTH_LONG).show();
    		}
    	}
        
        
	}

	// ============= Menu & toolbar button functions ============
	@Override
	public boolean onCreateOptionsMenu(Menu menu){getMenuInflater().inflate(R.menu.globi_lab, menu);return true;}

  	/**
  	 * Recomputed each time the menu is prepared; when true, choosing connect starts a scan instead
  	 * of showing the device list.
  	 */
  	private boolean noPaired=true;
  	/**
  	 * Id of the "find more devices" item. Items added by title alone get Menu.NONE (0) as their
  	 * id, so onOptionsItemSelected checks device names by title before comparing ids.
  	 */
  	private int findLoggersId=0;
  	/**
  	 * Runs each time the menu is about to be shown, and again after invalidateOptionsMenu, so item
  	 * visibility follows the current connection, view and data.
  	 */
  	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{		
		
		MenuItem item=menu.findItem(R.id.action_connect);
		SubMenu sub=item.getSubMenu();
		Log.d("LabTrace","main:onPrepareOptionsMenu submenu has "+sub.size()+" items");
		Log.d("LabTrace","main:onPrepareOptionsMenu screenlayout="+screenLayout);
		
		if (brandWard){
			menu.findItem(R.id.action_connect).setTitle(getString(R.string.action_connect_ward));
			menu.findItem(R.id.action_delete).setTitle(getString(R.string.action_delete_ward));
		}
		// Disconnect and delete appear only while connected; the disconnect title includes the
		// logger's device name.
		if (BT.isConnected())menu.findItem(R.id.action_disconnect).setTitle( getString(R.string.disconnect_)+logger.devname);
		menu.findItem(R.id.action_disconnect).setVisible(BT.isConnected());
		menu.findItem(R.id.action_delete).setVisible(BT.isConnected());
		menu.findItem(R.id.action_settings).setVisible(false);
		menu.findItem(R.id.action_set_map).setVisible(mapFragment.shown); 
		menu.findItem(R.id.action_linear_fit).setVisible(lineGraphFragment.readyForFit()); 
		menu.findItem(R.id.action_quad_fit).setVisible(lineGraphFragment.readyForFit()); 
		// Export and statistics appear only with at least one sensor, at least one sample and a
		// large screen; otherwise they stay hidden.
		boolean showFilesRelatedItems=false;
		if (expData!=null)
			showFilesRelatedItems = ((expData.nSens>0)&& expData.nSamp()>0 && screenLayout==Configuration.SCREENLAYOUT_SIZE_LARGE);
		MenuItem export=menu.findItem(R.id.action_export); if (export!=null)export.setVisible(showFilesRelatedItems);
		MenuItem stat=menu.findItem(R.id.action_stat); if (stat!=null)stat.setVisible(showFilesRelatedItems);
    	
		// add connection submenu
    	
    	ArrayList<String> list=BT.getPairedDevicesList();
    	// The submenu is cleared before refilling, so repeated menu preparation never duplicates
    	// device entries.
    	sub.clear();
    	for (String name:list){
    		sub.add(name);
    	}
    	noPaired=list.size()==0;
    	if (!noPaired){
    		// "Find more" is added only when paired devices exist; with none, the connect item
    		// itself starts scanning.
    		MenuItem find=sub.add(R.string.find_more_devices_);
    		findLoggersId=find.getItemId();
    	}
		// meter count items only on the meters screen
    	menu.findItem(R.id.Meters1).setVisible(metersFragment.shown); 
    	menu.findItem(R.id.Meters2).setVisible(metersFragment.shown); 
    	// Three meters are offered below xlarge, and four or six only on xlarge screens.
    	menu.findItem(R.id.Meters3).setVisible(metersFragment.shown && screenLayout<Configuration.SCREENLAYOUT_SIZE_XLARGE); 
	    menu.findItem(R.id.Meters4).setVisible(metersFragment.shown && screenLayout==Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    menu.findItem(R.id.Meters6).setVisible(metersFragment.shown && screenLayout==Configuration.SCREENLAYOUT_SIZE_XLARGE);
    	return super.onPrepareOptionsMenu(menu);
	}

/**
 * Syncs the drawer toggle indicator after the activity's state has been set up; it is skipped on
 * layouts with a toolbar container.
 */
@Override
protected void onPostCreate(Bundle savedInstanceState) {
	Log.d("ACER",String.format("GlobiLab: onPostCreate()"));
	super.onPostCreate(savedInstanceState);
	if (mDrawerToggle!=null)mDrawerToggle.syncState();
}

	/**
	 * Stops the Bluetooth link and marks the meters hidden, so nothing treats them as visible
	 * while the activity is stopped.
	 */
	@Override
  	 protected void onStop()
  	 {super.onStop();BT.stop();metersFragment.shown=false;}

	/**
	 * Restores the meters flag from the fragment's real visibility, undoing onStop.
	 */
	@Override
	protected void onRestart()
	{super.onRestart();metersFragment.shown=!metersFragment.isHidden();}

  	/**
  	 * Records whether a link was up and when, so onResume can decide whether to reconnect. Sensor
  	 * polling and the Bluetooth registration are released while paused.
  	 */
  	@Override
	protected void onPause()
	{tablet.stopPolling();isPaused=true;tryAutoRecovery=BT.isConnected();disconnectionTime=System.currentTimeMillis();BT.unregister();super.onPause();}

  	/**
  	 * Registers Bluetooth again before any reconnection attempt.
  	 */
  	@Override
     protected void onResume()
     {
    	 super.onResume();
    	 BT.register();
     	Log.d("LabTrace",String.format("*** onResume. try=%b last=%s",tryAutoRecovery,lastConnection));
    	// Reconnection happens only if the device was connected at pause and was chosen from the
    	// menu or paired in the wizard. The flag is cleared so only one attempt is made.
    	if (tryAutoRecovery && lastConnection!=null){
    		tryAutoRecovery=false;
    		// Seconds since the pause, rounded down: 569999 ms gives 569 and reconnects, while
    		// 570000 ms gives 570 and does not.
    		long dt=(System.currentTimeMillis()-disconnectionTime)/1000;
         	Log.d("LabTrace",String.format("*** resumed after %d seconds",dt));
    		// don't reconnect after 570 seconds
    		if (dt<570)BT.connectDeviceSafe(lastConnection,true);
    	}
    	isPaused=false;
     }

	
    /**
     * Asks before closing. Yes finishes the activity and then ends the whole process with
     * System.exit(0).
     */
    @Override
    public void onBackPressed() {
    	AlertDialog.Builder dlg=new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle("Closing "+appName)
    	.setMessage(getString(R.string.are_you_sure_you_want_to_close_)+appName+"?")
    	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
             @Override
			public void onClick(DialogInterface dialog, int which){GlobiLab.this.finish();System.exit(0);}
    		})
    	.setNegativeButton(R.string.no, null);
    	dlg.show();
    }
    
	/**
	 * Forwards configuration changes to the drawer toggle so its indicator matches the new
	 * configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    if (mDrawerToggle!=null)mDrawerToggle.onConfigurationChanged(newConfig);
	}
	 
	/**
	 * isIdle true shows the run icon, false shows the stop icon. It relies on a view with id
	 * toolbar_run being present in the current layout.
	 */
	public void setRunStopButton(boolean isIdle){
		ImageButton but=(ImageButton)findViewById(R.id.toolbar_run);
		if (isIdle)
			but.setImageResource(R.drawable.toolbar_run);
		else
			but.setImageResource(R.drawable.toolbar_stop);
	}
	
	/**
	 * Hides all views, shows the one chosen, and updates each fragment's shown flag. Types outside
	 * 1..5 leave every view hidden.
	 */
	@SuppressLint("NewApi")
	public void setView(int type){
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (Fragment frag:viewFragmentsList)transaction.hide(frag);
		switch (type){
		case VIEW_LINE:transaction.show(lineGraphFragment);break;
		case VIEW_BAR:transaction.show(barGraphFragment);break;
		case VIEW_TABLE:transaction.show(tableFragment);break;
		case VIEW_METERS:transaction.show(metersFragment);break;
		case VIEW_MAP:transaction.show(mapFragment);break;
		}
	    metersFragment.shown=type==VIEW_METERS;
	    mapFragment.shown=type==VIEW_MAP;
	    lineGraphFragment.setShown(type==VIEW_LINE);
	    barGraphFragment.setShown(type==VIEW_BAR);
	    // Tablet-only mode polls sensors just for the meters view. Leaving meters stops polling
	    // unless a run is active, because a run also needs polling.
	    if (logger.isTabletOnly()){
	    	if (type==VIEW_METERS)
	    		tablet.startPolling(false);
	    	else if (!isRunning)
	    		tablet.stopPolling();
	    }
	    transaction.commit();
	}

	/**
	 * Only successful results are handled: the bitmap is loaded for the masked code and set as the
	 * marker image of the graph that asked for it.
	 */
	public void onActivityResult (int requestCode, int resultCode, Intent intent){
		
		int code=requestCode&0xFFF;
		Log.d("LabTrace",String.format("request=%d result=%d",code,resultCode));
		
		if (RESULT_OK==resultCode){		
			Bitmap bm=filer.getBitmapFromResult(code, intent, this);
			switch (code){
			case REQUEST_CAMERA_LINE:
			case SELECT_FILE_LINE:
				lineGraphFragment.setMarkerImage(bm);break;
			case REQUEST_CAMERA_BAR:	
			case SELECT_FILE_BAR:	
				barGraphFragment.setMarkerImage(bm);break;
			}
			Log.d("LabTrace",String.format("setMarkerImage..."));
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	 @SuppressLint("NewApi")
	@Override
	 public boolean onOptionsItemSelected(MenuItem item){
		 // The drawer toggle consumes the home button first; on layouts without a drawer this step
		 // is skipped.
		 if (mDrawerToggle!=null && mDrawerToggle.onOptionsItemSelected(item))return true;
		
		CharSequence chars=item.getTitle();
		if (chars!=null){
	 		String title=item.getTitle().toString();
	 		Log.d("LabTrace","onOptionsItem... item="+title);
	 		// A title that is a valid device name comes from the connection submenu. It is
	 		// remembered in lastConnection so onResume can reconnect to it.
	 		if (GlobiDevice.isValidDeviceName(title)){
	 			lastConnection=title;
	 			BT.connectDeviceSafe(title,true);
	 			return true;
	 		}
 	 	}

		if (item.getItemId()==findLoggersId){
			Log.d("LabTrace",String.format("find new loggers"));
			BT.startScanning();
			return true;
		}
		else
		switch (item.getItemId()) {
		case R.id.action_delete:
			AlertDialog.Builder dlg=new AlertDialog.Builder(this);
			dlg.setTitle(R.string.erase_experiments).setMessage(R.string.are_you_sure_).setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	BT.sendCommand(logger.getType(),myMessageSender.LOGGERCMD_DELETE_ALL);
			    }	})
			.setNegativeButton(R.string.cancel, null).show();
			return true;
		// With paired devices the submenu opens by itself, so nothing more is done here.
		case R.id.action_connect:
			//should show devices menu
			if (noPaired)BT.startScanning();
			break;
			
		case R.id.action_disconnect:
			BT.disconnect();	break;

		case R.id.action_set_map:selectSensor(MyListFrag.SENSORS_MAP);break;
		case R.id.action_linear_fit:lineGraphFragment.curveFit(ExperimentData.FIT_LINEAR);break;
		case R.id.action_quad_fit:lineGraphFragment.curveFit(ExperimentData.FIT_QUAD);break;
		case R.id.action_help:
			PdfHandler pdf=new PdfHandler(this);
			pdf.openHelp();
			break;
		    	 
		case R.id.Meters1: metersFragment.setNumberOfMeters(1);break;
		case R.id.Meters2: metersFragment.setNumberOfMeters(2);break;
		case R.id.Meters3: metersFragment.setNumberOfMeters(3); break;
		case R.id.Meters4: metersFragment.setNumberOfMeters(4); break;
		case R.id.Meters6: metersFragment.setNumberOfMeters(6); break;
		case R.id.revert:revertAll(); break;
   		case R.id.action_export:doExport(); break;
		case R.id.action_stat:doStat(); break;

		default:
		}

		
		// View items switch the view and then rebuild the menu, since map, fit and meter items
		// depend on the shown view.
		switch (item.getItemId()) {
		case R.id.Line:setView(VIEW_LINE);break;
		case R.id.Bar:setView(VIEW_BAR);break;
		case R.id.Table:setView(VIEW_TABLE);break;
		case R.id.Meters:setView(VIEW_METERS);break;
		case R.id.Map:setView(VIEW_MAP);break;
		default:return super.onOptionsItemSelected(item);
		}	    
	    // invalidateOptionsMenu exists from API 11; it makes onPrepareOptionsMenu run again.
	    if(Build.VERSION.SDK_INT >= 11)invalidateOptionsMenu();
	    return true; 
	 }
    

	/**
	 * Click handler named in the layout; it opens the sensor list in map mode.
	 */
	public void onColorMapClick(View v){
		Log.d("LabTrace",String.format("click on colormap"));
		selectSensor(MyListFrag.SENSORS_MAP);
	}
	
	/**
	 * With fewer than 2 sensors there is nothing to choose, so only sensor 0's color changes.
	 * Otherwise the list marks the bar graph's current sensor: with sensors A, B, C and axisSensor
	 * 1, the list reads A, "B - change color", C.
	 */
	public void selectSensor(int type){
		if (expData.nSens<2){
			barGraphFragment.changeColor(0);
		}else{
			MyListFrag list=new MyListFrag();
			String [] sensNames=expData.sensorList();
			// mark the current sensor: selecting it again changes its color
			int iSens=barGraphFragment.axisSensor;
			sensNames[iSens]+=" - "+getString(R.string.change_color);
			list.setType(this,type,sensNames);
			list.show(getSupportFragmentManager(),",myList");
		}
	}
	/** 
	 * Call back for item selected
	 * @param index is the number of the item selected
	 * @param type is the list type
	 */
	public void onListSelection(int index,int type)
	{
	   	// Handles a choice from MyListFrag. The list type tells what the index refers to: a file,
	   	// a sensor or a fit type.
	   	switch (type){
	   	case MyListFrag.ACTIVITIES: // activity pdf
	   		PdfHandler pdf=new PdfHandler(this);
	   		String filename=filer.getFilename(type,index,false);
	   		pdf.openPdf(filename);
		   	break;
	   	case MyListFrag.EXPERIMENTS_GLOBI:
	   	case MyListFrag.EXPERIMENTS_USER:
	   		// open file
	   		if (isRunning)doStop();
	   		// The XML helper is created on first use and shared with saving.
	   		if (xml==null)xml=new myXML(this);
	   		float [][] Values=xml.readExp(filer.getFilename(type,index,true),type);
	   		// A null result means the file could not be read; the current data is left untouched.
	   		if (Values==null){
	    		Toast.makeText(getApplicationContext(),getString(R.string.cannot_open_file_)+filer.getFilename(type,index,true),Toast.LENGTH_SHORT).show();;
                break;
	    	}
	    	// Data is loaded first, the views are cleared and redrawn, markers are restored on
	    	// both graphs, and finally the saved view is shown.
	    	expData.setDataFromFile(Values,xml.sensID,xml.nSensNet,xml.nSamp,xml.t0,xml.dt);
	    	clearAllViewsAndShowNewData(xml.activeSens);
	    	lineGraphFragment.addMarkersFromFile(xml.markers,type);
	    	barGraphFragment.addMarkersFromFile(xml.markers,type);
	    	setView(xml.viewType);
	   		break;
	   	case MyListFrag.SENSORS_MAP: // map
	   		mapFragment.updateMapFromData(index);
	   		break;
	   	case MyListFrag.SENSORS_BAR:
	   		// change the active sensor for line/bar graph
	   		if (index != barGraphFragment.axisSensor){
	   			barGraphFragment.setSensor(index);
	   		}else{
	   			// re-select same sensor, so change its color
	   			barGraphFragment.changeColor(index);
	   		}
	   		break;
	   	case MyListFrag.FIT_TYPE: // curve fit
	   		lineGraphFragment.curveFit(index);
	   		break;
	   	}
	}

	/**
	 * Clears both graphs for the given sensor before redrawing, so nothing from earlier data
	 * remains.
	 */
	void clearAllViewsAndShowNewData(int activeSens){
		lineGraphFragment.clearGraph(activeSens);
		barGraphFragment.clearGraph(activeSens);
		updateAllViews(activeSens);
	}
	/**
	 * Redraws every view from expData. A negative activeSens lets the map pick its own sensor.
	 */
	void updateAllViews(int activeSens){
		lineGraphFragment.updateGraphFromData(false);
		barGraphFragment.updateGraphFromData();
		if (activeSens >=0){
			mapFragment.updateMapFromData(activeSens);
		}else
			mapFragment.updateMapFromData();
		tableFragment.updateTable();
	}
	/**
	 * Undoes zoom and other view changes on the graphs and table and redraws the map.
	 */
	void revertAll(){
		lineGraphFragment.revert();
		barGraphFragment.revert();
		tableFragment.revert();
		mapFragment.updateMapFromData();
	}
	
	/**
	 * Called with the experiment chosen in the table. downloadingExperiment stays true until the
	 * last packet arrives, which keeps the meter timer quiet during the transfer.
	 */
	public void onDownloadExpSelection(int index) {
		downloadingExperiment=true;
		Bundle d=new Bundle();
		d.putInt("expNum",index);
		BT.sendCommand(logger.getType(),myMessageSender.LOGGERCMD_DOWNLOAD_EXP,d);
	}
	// ======================================================================
	// ======================================================================
	//          Fragments interface callbacks - must be public
	// ======================================================================
	public static final String KEY_METER_TIMER="metertimer";
	@Override
	public void onFragmentInteraction(String id) {
		if (id.equals(KEY_METER_TIMER)){
			//timer event - for polling or metering
			if (BT.isConnected() && logger.isLogger()){
				if (!gettingExperimentsTable && discSetup==null && !isRunning && !downloadingExperiment && !BT.isScanning()){
					// ask for message 0x55
					BT.sendCommand(logger.getType(),myMessageSender.LOGGERCMD_METER_REQUEST);
				}
				
			}else if (logger.isTabletOnly() && discSetup==null && !isRunning && !BT.isScanning()){
				this.runOnUiThread(new Runnable(){@Override
					public void run() {
							metersFragment.setMeterVals(tablet.getAndroidSensorValues());
					}});
			}
				
		}
	}
	
	// Toolbar callbacks
	@Override
	public void onFragmentInteraction(Uri uri) {
		Log.d("LabTrace","Toolbar interaction"+uri.toString());
	}

	@Override
	public void onFragmentInteraction(int type) {
		// INTERACTION_BAR opens the sensor list for the bar graph; INTERACTION_LINE opens the
		// curve setup dialog bound to the line graph.
		switch (type){
		case INTERACTION_BAR:
			Log.d("LabTrace","Toolbar interaction. type="+type);
			selectSensor(MyListFrag.SENSORS_BAR);
			break;
		case INTERACTION_LINE:
			CurveSetup dialog=new CurveSetup();
			dialog.set(lineGraphFragment);
			dialog.show(getSupportFragmentManager(),"curveSetup");
			break;
		}
	}
	
	@Override
	public void onFragmentInteraction(View view) {
		Log.d("LabTrace","Toolbar interaction"+view.toString());
	}

	/**
	 * Click handler named in the layout; it is forwarded only while the setup dialog exists.
	 */
	public void onSetupCheckboxClicked(View view) {
		if (discSetup!=null)discSetup.onSetupCheckboxClicked(view);
	}
	/**
	 * This handler and onCurveLineDotClicked only log the new checked state.
	 */
	public void onCurveShowHideClicked(View view) {
		CheckBox cb=(CheckBox)view;
		Log.d("LabTrace","Show/Hide"+cb.isChecked());
	}

	public void onCurveLineDotClicked(View view) {
		ToggleButton tb=(ToggleButton)view;
		Log.d("LabTrace","Line/dot"+tb.isChecked());
	}

	// =========================================================================== //
	// ============================      toolbox    ============================== //
	// =========================================================================== //
	
	public void doCurveFit() {
		// A fit needs exactly two markers, as the toast says. The chosen position, 0 for linear or
		// 1 for quadratic, reaches onListSelection as FIT_TYPE and is passed unchanged to
		// curveFit.
		if (lineGraphFragment.readyForFit()){
			MyListFrag list=new MyListFrag();
			String [] options={getString(R.string.linear),getString(R.string.quadratic)};
			list.setType(this,MyListFrag.FIT_TYPE,options);
			list.show(getSupportFragmentManager(),",myList");
		}else
   		    Toast.makeText(getApplicationContext(),R.string.in_order_to_fit_a_curve_set_exactly_two_markers_on_a_graph,Toast.LENGTH_LONG).show();; 
	}
	
	/**
	 * Created lazily by the open or save path and reused.
	 */
	private myXML xml=null;
	/**
	 * Sample interval taken from the last status message. When a new online experiment starts, a
	 * positive value selects the line view and zero or less selects the bar view.
	 */
	private double lastDt=1;
	/**
	 * Number of dymo readings received so far, which is also the index of the next one. A dymo
	 * status message resets it to 0, so the next dymo packet starts a new experiment.
	 */
	public int nextDymoOnlineSamp=0;	
	/**
	 * Set when the experiments table is requested; while true, the meter timer sends no requests.
	 */
	public boolean gettingExperimentsTable=false;	
	public boolean downloadingExperiment=false;	
	/**
	 * Chooses between the gallery list (EXPERIMENTS_GLOBI) and the user list (EXPERIMENTS_USER)
	 * when opening files.
	 */
	public boolean showGallery=true;
	public void doOpenDlg(boolean flip) {
		if (flip)showGallery=!showGallery;
		MyListFrag list=new MyListFrag();
		// List type EXPERIMENTS_GLOBI is the gallery and EXPERIMENTS_USER is the other file list. The
		// flag flips only when asked.
		int listType=showGallery?MyListFrag.EXPERIMENTS_GLOBI:MyListFrag.EXPERIMENTS_USER;
		list.setType(this,listType,filer.getFileList(listType, false),true);
		list.show(getSupportFragmentManager(),",myList");
	}

	/**
	 * Saves only when at least one sensor exists and a user directory is available. It relies on
	 * xml already being created, which doSaveDlg does.
	 */
	public void doSave(String name){
		if (expData.nSens<1)return;
		File dir=filer.getUserFilesDir(false);
		if (dir==null){
			Log.d("LabTrace",String.format("didn't save"));
			return;
		}
		// remember the current view and its active sensor
		int active=0;
		Bundle b=new Bundle();
		String view="Line";
		if (lineGraphFragment.shown){
			active=lineGraphFragment.axisSensor;
		}
		if (barGraphFragment.shown){
			view="Bar";
			active=barGraphFragment.axisSensor;
		}
		if (mapFragment.shown){
			view="Map";
			active=mapFragment.activeSens;
		}
		b.putInt("activeSens", active);
		b.putString("view", view);
		// The line graph's marker list is stored and the bar graph's markers are appended to it,
		// so both graphs' markers are saved together; images are handled the same way.
		xml.markers=lineGraphFragment.packMarkersForSave();
		xml.markers.addAll(barGraphFragment.packMarkersForSave());
		
		xml.images=lineGraphFragment.packImagesForSave();
		xml.images.addAll(barGraphFragment.packImagesForSave());
		// save
		xml.saveExp(dir, name, expData,b);
	
	}
	/**
	 * Asks for a name and saves under it. The name is trimmed, and an empty result is passed on as
	 * is.
	 */
	public void doSaveDlg(){
		final EditText fname=new EditText(this);
		if (xml==null)xml=new myXML(this);
		fname.setHint(R.string.my_experiment);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.save_experiment).setMessage(R.string.choose_a_name_for_the_experiment).setView(fname)
		.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialog, int which) {
				   dialog.dismiss();
				   String name=fname.getText().toString().trim();
				   doSave(name);
			   }
		})                    
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			   }
		});
		builder.create();
		builder.show();
	}
	
	/**
	 * Posts a message instead of clearing discSetup directly, so it is cleared on the handler's
	 * turn.
	 */
	public void dismissSetup(){
		mHandler.obtainMessage(MESSAGE_SETUP_DISMISSED).sendToTarget();
	}
	
	/**
	 * Needs at least one sensor; otherwise it does nothing.
	 */
	public void doStat(){
		if (expData.nSens<1)return;
		StatTable stat=new StatTable();		
		stat.setStat(expData.getStats(),logger,this);
		stat.show(getSupportFragmentManager(),"statTable");
	}

	/**
	 * Exports only with sensors and samples. The directory check's result is not used before the
	 * CSV export.
	 */
	public void doExport(){
		if (expData.nSens<=0 || expData.nSamp()<=0)return;
		filer.isGlobilabDirExist(false);
		CSVHandler csv=new CSVHandler(this);
		csv.export(expData);
	}
	/**
	 * Clears isRunning at once. For a logger, the run button is reset later, when the status echo
	 * of LOGGERCMD_STOP arrives.
	 */
	public void doStop(){
		isRunning=false;
		// stop experiment
		if (logger.isLogger()){
			BT.sendCommand(logger.getType(),myMessageSender.LOGGERCMD_STOP);
		}else if (logger.isTabletOnly())
		{
			tablet.stop();
		}
	}

	/**
	 * Click handler for every toolbar button. On small screens the drawer closes afterwards,
	 * except when download is pressed without a logger, which returns early.
	 */
	public void onToolbarButtonPressed(View view) {
		switch(view.getId()){
		case R.id.toolbar_open:
			Log.d("LabTrace", "Toolbar: open");
			doOpenDlg(false);
			break;
		case R.id.toolbar_setup:
			// Setting discSetup pauses meter polling until MESSAGE_SETUP_DISMISSED clears it.
			discSetup=new DiscSetup();
			discSetup.setDevice(logger,tablet);
			discSetup.show(getSupportFragmentManager(),"discSetup");
			break;
		case R.id.toolbar_curevfit:
			doCurveFit();
			break;
		case R.id.toolbar_save:
			Log.d("LabTrace", "Toolbar: save");
			doSaveDlg();
			break;
		case R.id.toolbar_run:
			Log.d("LabTrace", "Toolbar: run/stop");
			// Run only sends the start command or starts tablet sampling; isRunning becomes true
			// when the first sample arrives.
			if (!isRunning){
				if (logger.isLogger()){
			    	Bundle bundle=new Bundle();
			    	bundle.putInt("rateIndex",logger.rateIndex);
			    	bundle.putInt("nSamp",logger.nSamp);
			    	// start experiment
			    	BT.sendCommand(logger.getType(),myMessageSender.LOGGERCMD_RUN,bundle);
			    }else if (logger.isTabletOnly()){
			    	// rate2ms turns the logger's rate index into a sampling period in milliseconds
			    	// for the tablet sensors.
			    	tablet.startRun(logger.rate2ms(logger.rateIndex), logger.nSamp);
				}	
	    	}else{
	    		doStop();
	    	}
			break;
		case R.id.toolbar_statistics:
			doStat();
			break;
		case R.id.toolbar_export:
			doExport();
			break;
		case R.id.toolbar_download:
			Log.d("LabTrace", "Toolbar: download");
			// Downloads are only for a logger and are ignored during a run. A fresh table is
			// created for each request and filled by the replies.
			if (logger.isLogger()){
				if (isRunning)break;
				gettingExperimentsTable=true;
				// request the experiments table
		    	BT.sendCommand(logger.getType(),myMessageSender.LOGGERCMD_GET_EXP_TABLE);
				expTable=new ExperimentsTable();
			}else
				return;

			break;
		case R.id.toolbar_activities:
			MyListFrag list=new MyListFrag();
			list.setType(this,MyListFrag.ACTIVITIES,filer.getFileList(MyListFrag.ACTIVITIES, false));
			list.show(getSupportFragmentManager(),",myList");
			break;
		default:
			Log.d("LabTrace", "Toolbar: other");
			break;
		}
		if (mDrawerLayout!=null)mDrawerLayout.closeDrawer(mDrawerToolbar);
	}

	/**
	 * Created on the main thread with the activity, so every case below runs on the UI thread and
	 * may touch views directly.
	 */
	private final Handler mHandler =new Handler(){
		@SuppressLint("NewApi")
		@Override
	 	public void handleMessage(Message msg){
	 	switch (msg.what){
		
	 	case MESSAGE_TOAST:
	 		Toast.makeText(getApplicationContext(),(String)msg.obj,Toast.LENGTH_SHORT).show();
	 		break;
		case MESSAGE_CONNECTING:
     		if (Build.VERSION.SDK_INT >= 11)getActionBar().setTitle(appName+getString(R.string._connecting_));
	 		break;
		// The device type is taken from its name and tablet sensors are switched off, then the
		// first command for that type is sent.
		case MESSAGE_CONNECTED:
			String devName=((String)msg.obj);
			logger.setTypeFromName(devName);
			tablet.disactivateAll();
			if (logger.isDymo()){
				// add bluetooth scale sensor
				metersFragment.updateDevice(true);
			}
    		Toast.makeText(getApplicationContext(),getString(R.string.connected_to_)+devName,Toast.LENGTH_SHORT).show();
    		if (Build.VERSION.SDK_INT >= 11)getActionBar().setTitle(appName+" ("+devName+")");
    		BT.sendFirstCommand(logger.getType());
			break;
		case MESSAGE_DISCONNECTED:
			String lastDevName=(String)msg.obj;
			// The toast is skipped while tryAutoRecovery is set, that is between a pause with a
			// live link and the next onResume.
			if (!tryAutoRecovery){
	     		Toast.makeText(getApplicationContext(),getString(R.string.lost_connection_to_)+lastDevName,Toast.LENGTH_SHORT).show();
			}
     		if (Build.VERSION.SDK_INT >= 11)getActionBar().setTitle(appName);
     		
     		// With internal sensors enabled, the logger state is cleared. Otherwise the device
     		// type is reset to GlobiDevice.DEMO.
     		if (internalSensorsEnabled)
					logger.clear(true);
     		else
     			logger.setType(GlobiDevice.DEMO);
     		metersFragment.updateDevice(true);
			break;
		// Any pending timeout is cancelled first. The message is then parsed according to the
		// current logger type, and the id in byte 2 selects which blocks below apply.
		case MESSAGE_GOT_LOGGER_MSG:
			BT.cancelTimeout(); // cancel any waiting for this message(only needed if queuing commands)
			byte[] bytes=(byte[])msg.obj;
			Bundle bundle=myMessageParser.parseMessage(msg, logger.getType());
			byte id=bytes[2];
			// logger status
			if (id==myMessageParser.LOGGERMSG_STATUS && bundle!=null){
				// lastDt is updated from every status message, whatever the logger type.
				lastDt=logger.rateId2Dt(bundle.getInt("rateIndex"));
				if (logger.isLabdisc()){
					Log.d("LabTrace","GlobiLab: got status. dt="+lastDt+" last op="+String.format("%02x ",bytes[3]));
					logger.updateState(bundle);
					
					
					// Byte 3 holds the device's last operation. Case LOGGERCMD_STOP matches the stop command
					// sent in doStop. Case LOGGERCMD_DOWNLOAD_EXP matches the download request sent from
					// onDownloadExpSelection, and it starts the packet chain by asking for the
					// first packet (command LOGGERCMD_SEND_NEXT_PACKET).
					switch (bytes[3]){
					case myMessageParser.LOGGERMSG_CANT_RUN_LOW_BATTERY: 
						Toast.makeText(getApplicationContext(),String.format(getString(R.string.cannot_start_logging_please_charge_the_logger_)), Toast.LENGTH_LONG).show();;
						break;
					case myMessageParser.LOGGERMSG_CANT_RUN_MANY_EXP:
					case myMessageParser.LOGGERMSG_CANT_RUN_NO_MEMORY:
						Toast.makeText(getApplicationContext(),String.format(getString(R.string.cannot_start_logging_logger_memory_is_full_)), Toast.LENGTH_LONG).show();;
						break;
					case myMessageSender.LOGGERCMD_STOP:
						// experiment stopped
						setRunStopButton(true);
						isRunning=false;
						expData.online=false;
						tablet.stopPolling();
						break;
					case myMessageSender.LOGGERCMD_DOWNLOAD_EXP:
						Log.d("LabTrace","request first packet");
						BT.sendCommand(logger.getType(),myMessageSender.LOGGERCMD_SEND_NEXT_PACKET,timeoutDelayMS);
						break;
					}
				}else if (logger.isDymo()){
					// A dymo status with mode 0 is treated as idle: the run button resets and the
					// run ends.
					nextDymoOnlineSamp=0; // zero counter for dymo top floor
					int mode = bundle.getInt("mode");
					if (mode==0){
						setRunStopButton(true);
						isRunning=false;
						expData.online=false;
					}
				}
			}
			// online sample
			if (id==myMessageParser.LOGGERMSG_ONLINE){
				int samp=bundle.getInt("nsamp");
				if ((samp==0)){
					// zero number of samples means new experiment. do all new stuff
					if ((mapFragment.shown || metersFragment.shown ||
							lineGraphFragment.shown || barGraphFragment.shown)){
						if (lastDt>0){
							setView(VIEW_LINE);
						}else{
							setView(VIEW_BAR);
						}
					}
					ArrayList<Integer> sensList=logger.bitsToSensorIDs(bundle.getShort("sensorBits"));
					sensList.addAll(tablet.activeSensorList());
					expData.newExperiment(sensList);
					clearAllViewsAndShowNewData(0);
					setRunStopButton(false);
					isRunning=true;
					// tablet sensors monitoring needed
					if (tablet.isUsed())tablet.startPolling(true);
				}
				// Samples that arrive when no run is active, for example after a stop, are
				// dropped.
				if (!isRunning)break;
				// add sensor readings of phone - timestamp must be the same
				bundle.putDoubleArray("AndroidSensVals",tablet.getAndroidSensorValues());
				// add experiment
				expData.addOneSample(bundle,lastDt);//file created with device dt also for tablet
				updateAllViews(0);
			}
			
			// Each dymo reading is 5 ints: a packet with 20 values holds 4 readings and moves
			// nextDymoOnlineSamp from 0 to 4. Only the map and meters views switch here.
			if (myMessageParser.isDymoOnline(id)){
				int [] vals=bundle.getIntArray("dymoVals");
				Log.d("LabTrace",String.format("got dymo packet %d, %d readings",nextDymoOnlineSamp,vals.length/5));
				if (nextDymoOnlineSamp==0){
					if ((mapFragment.shown || metersFragment.shown)){
						if (lastDt>0){
							setView(VIEW_LINE);
						}else{
							setView(VIEW_BAR);
						}
					}
					
					expData.newExperiment(logger.activeSensorIDs());
					clearAllViewsAndShowNewData(0);
					setRunStopButton(false);
					isRunning=true;
					
				}
				
				expData.addDymoSamples(bundle,nextDymoOnlineSamp,lastDt);
				updateAllViews(0);
				nextDymoOnlineSamp+=vals.length/5;
			}
			
			
			// meters for labdisc
			if (id==myMessageParser.LOGGERMSG_SNAPSHOT){
				double [] vals=logger.convertSnapValues(bundle.getByteArray("sensVals"));
				metersFragment.setMeterVals(vals);
			}
			// update sensor list from logger
			if (id==myMessageParser.LOGGERMSG_SENS_ID){
				logger.setSensors(bundle.getByteArray("sensID"));
				BT.sendCommand(logger.getType(),myMessageSender.LOGGERCMD_GET_STATUS);
				metersFragment.updateDevice(true);
			}
			
			// update extention sensors
			if (id==myMessageParser.LOGGERMSG_EXTERNAL_INFO){
				logger.setExtSensors(bundle.getInt("ext1"),bundle.getInt("ext2"));
				if (discSetup!=null)discSetup.updateExtSensors();
			}
			if (id==myMessageParser.LOGGERMSG_EXP_DATA){
				// info of one experiment on the device; the table is shown after the last one
				int expNum=bundle.getInt("expNum");
				// The rate name and sensor icons are added to the bundle for display. The table is
				// shown once expNum equals logger.nExp; any other number only adds a row.
				bundle.putString("rateName",getString(logger.getRateStringRes(bundle.getInt("rateIndex"))));
				bundle.putIntegerArrayList("sensorIcons", logger.bitsToSensorIconsID(bundle.getShort("sensorBits")));
				expTable.addOneExperiment(bundle);
				if (expNum==logger.nExp){
					// this is the last experiment
					// show table with all experiments and allow download
					expTable.show(getSupportFragmentManager(), "expTable");
				}
			}
			// downloaded experiment packet
			if (id==myMessageParser.LOGGERMSG_EXP_PACKET){
				int expNum=bundle.getInt("expNum");
				int packNum=bundle.getInt("packNum");
				Log.d("LabTrace",String.format("main: exp %d, pack %d",expNum,packNum));
				
				// Packet 0 carries the header: bytes per sample and sample interval are derived
				// from it, and the sensor IDs are added to the bundle for collectDownloadBytes.
				// The progress dialog appears only when more than 2 packets are expected.
				if (packNum==0){
					// calculate expected number of packets
					int bytesPerSample=logger.bytesPerSample(bundle.getShort("sensorBits"));
					bundle.putInt("bytesPerSamp", bytesPerSample);
					expData.dtForDownload=logger.rateId2Dt(bundle.getInt("rateIndex"));
					short bits = bundle.getShort("sensorBits");
					ArrayList<Integer> sensorIDs = logger.bitsToSensorIDs(bits);
					Log.d("LabTrace", "****main0: bits="+bits+" size="+sensorIDs.size()+" "+sensorIDs.toString());
					bundle.putIntegerArrayList("sensorIDs", sensorIDs);
					
					packetsInCurrentDownload=myMessageParser.expectedNumberOfPackets(bundle.getInt("samples"),bytesPerSample);
					downloadExpProgress=new ProgressDialog(GlobiLab.this);
					downloadExpProgress.setTitle(getString(R.string.downloading_experiment));
					downloadExpProgress.setMessage(getString(R.string.download_in_progress_));
					downloadExpProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					downloadExpProgress.setProgress(0);
					downloadExpProgress.setMax(packetsInCurrentDownload);
					if ((packetsInCurrentDownload)>2)downloadExpProgress.show();
					Log.d("LabTrace",String.format("Packet 1. bytesPerExp=%d. nSamp=%d. expected packets=%d",bytesPerSample,bundle.getInt("samples"),packetsInCurrentDownload));
					
				}

				// Progress counts packets received: after packet 0 it shows 1 of
				// packetsInCurrentDownload.
				downloadExpProgress.setProgress(packNum+1);

				// Each packet's bytes are appended to expData's download buffer; the returned
				// position is only logged.
				int pntr=expData.collectDownloadBytes(bundle);
				Log.d("LabTrace","bigBuffer size="+pntr);

				// Packets run from 0 to packetsInCurrentDownload-1. With 5 expected packets, packets 0 to 3
				// each request the next one, and packet 4 assembles the data and closes the dialog.
				if (packNum<packetsInCurrentDownload-1){
					// request next packet
					BT.sendCommand(logger.getType(),myMessageSender.LOGGERCMD_SEND_NEXT_PACKET,timeoutDelayMS);
				}else{
					expData.useDownloadBytes();
					clearAllViewsAndShowNewData(0);
					// Each new download creates a fresh dialog.
					downloadExpProgress.dismiss();
					downloadingExperiment=false;
					setView(expData.getDt()>0?VIEW_LINE:VIEW_BAR);
				}
			}
			break;
			
		case MESSAGE_SETUP_DISMISSED:
			// Clearing the reference lets the meter timer send requests again.
			discSetup=null;
			break;
			
		case MESSAGE_UPDATE_LOGGER_OF_SETUP_CHANGE:
			if (logger.isLabdisc()){
				Bundle b=(Bundle)msg.obj;
				BT.sendCommand(logger.getType(),myMessageSender.LOGGERCMD_SETUP,b);
			}
			break;
		case MESSAGE_UPDATE_SETUP_OF_CHANGE_FROM_LOGGER:
			if (discSetup!=null){
				discSetup.updateAll();
				// msg.arg1 picks the reason shown, and the branded strings are used when brandWard
				// is set.
				if (msg.arg1==1){
					Toast.makeText(getApplicationContext(),getString(brandWard?R.string.cannot_set_while_running_ward:R.string.cannot_set_while_running),Toast.LENGTH_LONG).show();	 				
				}else if (msg.arg1!=0){
					Toast.makeText(getApplicationContext(),getString(brandWard?R.string.cannot_set_while_setting_ward:R.string.cannot_set_while_setting),Toast.LENGTH_LONG).show();	 				
				}
			}
			break;
		case MESSAGE_BTWIZ_STARTED:
			btwiz=new BTWizard();
			btwiz.setHandler(mHandler);
			btwiz.show(getSupportFragmentManager(),getString(R.string.bluetooth_wizard));
			break;
		case MESSAGE_BTWIZ_NEWDEVICE:
			String newdev=(String)msg.obj;
			btwiz.addDevice(newdev);
			break;
		// A device paired in the wizard is remembered for onResume reconnection and connected with
		// false as the second argument, while menu choices pass true.
		case MESSAGE_BTWIZ_DO_PAIRING:
			String devname=(String)msg.obj;
			lastConnection=devname;
			BT.connectDeviceSafe(devname,false);
			break;

		// Tablet sample 0 starts a run and always selects the line view. The interval in seconds
		// is rate2ms times 0.001, so 100 ms becomes 0.1 s per sample.
		case MESSAGE_GOT_TABLET_ONLINE:
			int iSamp=msg.arg1;
			Bundle b=(Bundle)msg.obj;
			if (iSamp==0){
				isRunning=true;
				if ((mapFragment.shown || metersFragment.shown ||
						lineGraphFragment.shown || barGraphFragment.shown)){
					setView(VIEW_LINE);
				}
				ArrayList<Integer> sensList=tablet.activeSensorList();
				expData.newExperiment(sensList);
				clearAllViewsAndShowNewData(0);
				setRunStopButton(false);
			}
			expData.addOneSample(b,logger.rate2ms(logger.rateIndex)*0.001);//file created with device dt also for tablet
			updateAllViews(0); // builds graph from data 
			break;
		// Resets the run button and run flags when tablet sampling ends.
		case MESSAGE_GOT_TABLET_STOP:
			setRunStopButton(true);
			isRunning=false;
			expData.online=false;
			break;
	 	}
	}};
	
}
