package com.pelvedex.globilab.communication;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.pelvedex.datahub.GlobiLab;
import com.pelvedex.globilab.device.GlobiDevice;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

//provides Bluetooth services - connect devices, send and receive data
public class myBluetooth {
	private Activity activity;
	private Handler handler;
	
	private myBluetoothService BTService;
	private BluetoothAdapter mBluetoothAdapter;
    private int REQUEST_ENABLE_BT = 1;
     
    //lists of paired and unpaired devices
    private Set<BluetoothDevice> pairedDevices;
    private ArrayList<BluetoothDevice> nonPairedDevices=null;
    
    //last write command (for retries)
    private int lastDeviceType;
    private byte lastCmdType;
    
    private Timer writeTimer;
    
    /**
     * Receiver that gets - device found (detected) event
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The list is null until the first startScanning, so found events before that are
            // ignored.
            if(nonPairedDevices!=null)
                // When discovery finds a device
	            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	                    // Get the BluetoothDevice object from the Intent
	                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                    // If it's already paired, skip it
	                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
	                		Log.d("Yuvalal",String.format("not bonded: %s\n",device.getName()));
	            			nonPairedDevices.add(device);

	            			//update user list of unpaired devices (GlobiLab.MESSAGE_BTWIZ_NEWDEVICE)
	            		    handler.obtainMessage(GlobiLab.MESSAGE_BTWIZ_NEWDEVICE,-1, -1, device.getName()).sendToTarget();
	                    }
	                    else
	                		Log.d("Yuvalal",String.format("bonded: %s\n",device.getName()));
	            } 
	            
	            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
	            	Log.d("Yuvalal","discovery finished");
	            }
        }
    };
	
	
	/**
	 * Constructor
	 * @param ac the activity used to register receivers and request enabling Bluetooth
	 * @param mHandler for communication with the main UI thread
	 */
	public myBluetooth(Activity ac, Handler mHandler)
	{
        this.activity=ac;
        this.handler=mHandler;
        
        //check if bt adapter is available:
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
			Log.d("Yuvalal","Bluetooth supported");
        }
        
        //get paired devices
        getPairedDevicesList();

    	BTService=new myBluetoothService(ac,mHandler);
	}
	public void register()
	{
    	//register the receiver that get the found devices
    	IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The filter holds only ACTION_FOUND. Each register must be matched by one unregister, and
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered.
        activity.registerReceiver(mReceiver, filter);
	}
	public void unregister()
	{
        // Unregister broadcast listeners
		activity.unregisterReceiver(mReceiver);
	}
	public boolean isSupported()
	{
		if(mBluetoothAdapter==null)
			return false;
		else
			return true;
	}
	public boolean isConnected()
	{
		//connected state
		return (BTService.getState()==myBluetoothService.STATE_CONNECTED);
	}
	public void disconnect()
	{
		BTService.disconnect();
	}
	
	/**
	 * Returns true whenever an adapter exists, even if it is still off. The enable request is
	 * asynchronous, and its result goes to the activity with request code 1.
	 */
	public boolean checkEnabled()
	{
		//check if bt adapter is available (in this device):
		boolean btAvailable=isSupported();
        if (btAvailable) {
            // prompt user to turn on bt if it is off:
            if(!mBluetoothAdapter.isEnabled())
            {
            	Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            	activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            else
    			Log.d("Yuvalal","Bluetooth enabled");
        }
        return btAvailable;
	}
	public boolean isScanning(){
		return (mBluetoothAdapter.isDiscovering());
	}
	public void startScanning() {
		if(checkEnabled())
		{
    		//scan
	        if (nonPairedDevices != null) 
	        	nonPairedDevices.clear();
	        else
	        	nonPairedDevices=new ArrayList<BluetoothDevice>();
	        
	        //If we're already discovering, stop it
	        if (mBluetoothAdapter.isDiscovering()) {
	            mBluetoothAdapter.cancelDiscovery();
	        }

	        // Request discover from BluetoothAdapter
	        mBluetoothAdapter.startDiscovery();
	        
	        //update the main GUI (GlobiLab.MESSAGE_BTWIZ_STARTED = scan started)
	        handler.obtainMessage(GlobiLab.MESSAGE_BTWIZ_STARTED).sendToTarget();
		}
	}
	/**
	 * Returns names only. The list is empty when Bluetooth is unsupported or off.
	 */
	public ArrayList<String> getPairedDevicesList() {
		ArrayList<String> paired=new ArrayList<String>();
		if(checkEnabled())
		{
            // Get a set of currently paired devices
	        pairedDevices = 
	            mBluetoothAdapter.getBondedDevices();
	        // If there are some paired devices, put them in the list
	        if (pairedDevices.size() > 0) {
	            for (BluetoothDevice device : pairedDevices) {
                    paired.add(device.getName());
	    			Log.d("Yuvalal", "BT: name="+device.getName()+"; Address="+device.getAddress()
	    					+"; bond="+device.getBondState());
	            }
	        } 
	    }
		return paired;
	}
	
	/**
	 * With an open connection (state not 0), this disconnects and then connects 1000 ms later on a
	 * Timer thread. Otherwise it connects at once on the calling thread.
	 */
	public void connectDeviceSafe(final String devName, final boolean isPaired) {
		//if we have active BT connection (state other than STATE_NONE), disconnect first
		if (BTService.getState()!=myBluetoothService.STATE_NONE)
		    {
			BTService.disconnect();
			final Timer tmr=new Timer();
			tmr.schedule(new TimerTask() { 
	        		@Override public void run(){
	        			if(isPaired)
	        				connectDevice(devName);
	        			else
	        				connectUnpairedDevice(devName);
	        			tmr.cancel();
	        		    }
	        	}, 1000); 
		    }  
		else
		{
		    if(isPaired)
		    	connectDevice(devName);
		    else
		    	connectUnpairedDevice(devName);
		}
	}
	
	public boolean connectDevice(String devName) {
	    //first check if we already paired with the given device name:
    	getPairedDevicesList();//to update the pairedDevices list
    	boolean deviceFound=false;
        // The first paired device whose name matches wins, and later devices with the same name
        // are ignored.
        for (BluetoothDevice device : pairedDevices) 
		{
			if(devName.equals(device.getName()))
			{
				deviceFound=true;
				String devAddress = device.getAddress();
				Log.d("Yuvalal",String.format("BT connect: name=%s addr=%s",devName,devAddress));
				//get the device object from BTAdapter
				BluetoothDevice dev = mBluetoothAdapter.getRemoteDevice(devAddress);
				//finally connect to device
				BTService.connect(dev,true);
				break;
			}
		}
		return deviceFound;
	}
	public boolean connectUnpairedDevice(String devName) {
	    //look for the given device name among the devices found by scanning:
    	boolean deviceFound=false;
        for (BluetoothDevice device : nonPairedDevices) 
		{
			//discovered devices may not have a name yet
			if(device.getName()!=null && device.getName().equals(devName))
			{
				deviceFound=true;
				String devAddress = device.getAddress();
				Log.d("Yuvalal",String.format("BT connect: name=%s addr=%s",devName,devAddress));
				//get the device object from BTAdapter
				BluetoothDevice dev = mBluetoothAdapter.getRemoteDevice(devAddress);
				//finally connect to device
				BTService.connect(dev,true);
				break;
			}
		}
		return deviceFound;
	}
	public void stop()
	{
		BTService.stop();
	}

	public void sendCommand(int deviceType, byte cmdType) {
        byte[] cmd=myMessageSender.getCommand(deviceType,cmdType,null);
        if (cmd != null)
			BTService.write(cmd);
	}
	/**
	 * The timeout is in milliseconds. If cancelTimeout is not called first, the saved command is
	 * sent once more after the timeout. A timeout of 0 or less sends it just once.
	 */
	public void sendCommand(int deviceType, byte cmdType, int timeout) {
        //save the last write data
    	lastDeviceType=deviceType;
    	lastCmdType=cmdType;
        sendCommand(deviceType,cmdType);
        if(timeout>0)
        {
	        //set a timeout for this write command, in place of a pending one
	        cancelTimeout();
			writeTimer=new Timer();
			writeTimer.schedule(new TimerTask() { 
	        		@Override public void run(){
	        			Log.d("Yuvalal","got timeout");
	        			// The retry runs on the Timer thread and uses the two-argument overload,
	        			// so it schedules no further retry.
	        			sendCommand(lastDeviceType,lastCmdType);
	        		    }
	        	}, timeout); 
        }
	}
	//cancel the pending retry timeout
	public void cancelTimeout(){
		// Calling this again, or with no pending timer, does nothing.
		if(writeTimer!=null)
		{
			writeTimer.cancel();
			writeTimer=null;
		}
	}
	
	//send command with parameters passed in a bundle
	public void sendCommand(int deviceType, byte cmdType, Bundle b) {
		//device types TABLET_ONLY and DEMO are skipped
		if(deviceType!=GlobiDevice.TABLET_ONLY && deviceType!=GlobiDevice.DEMO){
	        byte[] cmd=myMessageSender.getCommand(deviceType,cmdType,b);
	        if (cmd != null) {
				Log.d("Yuvalal",String.format("sendCommand %02x",cmd[2]));
				String res= "cmd: ";
				// Logs the command as hex. For example, the bytes {0x0A, 0xFF} log as "cmd: 0a ff ".
				for(int i=0;i<cmd.length;i++)
					res=res+String.format("%02x ",cmd[i]);
				Log.d("Yuvalal",res);
	        
				BTService.write(cmd);
	        }
		}
	}
	
    /**
     * Writes the startup commands in the order getFirstCommands returns them.
     */
    public void sendFirstCommand(int deviceType){
        Vector<byte[]> cmdList=myMessageSender.getFirstCommands(deviceType);
    	for (byte[] cmd : cmdList)
    		BTService.write(cmd);
	}
	
}
