/*
 * Reads the phone's built-in sensors and microphone for timed sampling runs. The constructor
 * records which sensors exist as parallel lists of IDs and active flags. Polling registers
 * listeners whose callbacks cache the latest readings and starts a Recorder thread for microphone
 * level and pitch. startRun starts full-rate polling and a Timer whose doTimerTick packs the
 * cached values into a Bundle and posts them to the Handler until nSamp ticks have run; stop then
 * cancels the timer, ends polling and posts a stop message. getAndroidSensorValues can also be
 * called outside a run and starts polling itself.
 */
package com.pelvedex.globilab.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.pelvedex.datahub.GlobiLab;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceSensors implements SensorEventListener
{	public ArrayList<Integer> sensorIDs;
	public ArrayList<Boolean> activeSensors;
	private SensorManager mSensorManager = null;
	private Sensor lightSensor;
	private double lastLightValue=0.0;
	private Sensor temperatureSensor;
	private double lastTemperatureValue=0.0;
	private Sensor accSensor;
  private double[] lastAccValue=new double[3];
	private Handler mHandler = null;
	private Timer timer = null;
	private int iSamp=0;
	private int nSamp=0;
	private Context context;
	/**
	 * isPolling means listeners and Recorder are started; isRunning means a timed run is in
	 * progress, which makes getAndroidSensorValues skip inactive sensors.
	 */
	private boolean isPolling=false;
	private boolean isRunning=false;
	private Recorder recorderSensor;
	private double lastMicVolume=0;
	private Thread thread;
	private double lastMicPitch=0;

	public DeviceSensors(Context ctx, Handler mh)
	{
		context=ctx;
		mHandler=mh;
		sensorIDs= new ArrayList<Integer>();
		activeSensors= new ArrayList<Boolean>();
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		//listener registration is performed just when the listeners are needed.
		List<Sensor> sensorList = mSensorManager.getSensorList(Sensor.TYPE_ALL);
		for (Sensor s:sensorList)
		{  Log.d("LabTrace",String.format("Sensor: %s; type=%d; minDelay=%d",s.getName(),s.getType(),s.getMinDelay()));
		}

		// Light, temperature and acceleration are listed only if the device has them; the
		// accelerometer adds three entries.
		lightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    if (lightSensor!=null)
    { Log.d("LabTrace",String.format("********** There is a light sensor"));
    	sensorIDs.add(Sensors.ANDROID_LIGHT);
    	activeSensors.add(true);
    }
    // Microphone entries are added unconditionally, so the lists are never empty after
    // construction.
    sensorIDs.add(Sensors.ANDROID_MIC_LEVEL);    //for microphone volume
    activeSensors.add(true);
    sensorIDs.add(Sensors.ANDROID_MIC_PITCH);  //for microphone pitch
    activeSensors.add(true);
    temperatureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
    if (temperatureSensor!=null)
    { Log.d("LabTrace",String.format("********** There is a temperature sensor"));
    	sensorIDs.add(Sensors.ANDROID_TEMPERATURE);
    	activeSensors.add(true);
    }
    accSensor=mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    if (accSensor!=null)
    { Log.d("LabTrace",String.format("********** There is an accelerometer sensor"));
  	  sensorIDs.add(Sensors.ANDROID_ACCELERATION_X);
  	  activeSensors.add(true);
  	  sensorIDs.add(Sensors.ANDROID_ACCELERATION_Y);
  	  activeSensors.add(true);
  	  sensorIDs.add(Sensors.ANDROID_ACCELERATION_Z);
    	activeSensors.add(true);
    }

	}
	
	public Boolean isUsed()
	{ if (activeSensors.size()>0) return true; //there is at least one device param
		else return false;
	}
	
	public ArrayList<Integer> activeSensorList()
	{ ArrayList<Integer> res = new ArrayList<Integer>();
		for (int i=0; i<activeSensors.size(); i++)
		{ if (activeSensors.get(i)) res.add(sensorIDs.get(i));
		}
		return res;
	}
	
	public ArrayList<Integer> getSensors()
	{
		return sensorIDs;
	}
	
	public void setActive(int i,boolean active)
	{
		activeSensors.set(i,active);
	}
	
  public void disactivateAll()
  {   //mark all sensors as inactive
  	for (int i=0; i< activeSensors.size(); i++)
  	{ activeSensors.set(i,false);
  	}
  }
	
	public void verifyAtLeastOneActive()
	{
		int nact=0;
		for (int i=0; i < activeSensors.size(); i++)
		  if (activeSensors.get(i)) nact++;
	  // If every flag is off, the first listed sensor is switched back on.
	  if (nact==0) activeSensors.set(0,true);
  }


	public double[] getAndroidSensorValues()
	{
		int i;
		int j;
		double gravity=9.80665;
		double[] res=new double[10];
 
		// Polls on demand with fullPolling false, so a call outside a run starts the listeners and
		// Recorder at the slower light rate.
		if (!isPolling) startPolling(false); //start polling if not already polling
		
		i=0;
		for (j=0; j<sensorIDs.size(); j++)
		{ if (!isRunning || activeSensors.get(j))
		  { switch (sensorIDs.get(j))
			  { case Sensors.ANDROID_LIGHT: //light
					  res[i++]=lastLightValue;
					  break;
				 case Sensors.ANDROID_TEMPERATURE: //temperature
					 res[i++]=lastTemperatureValue;
					 break;
				 case Sensors.ANDROID_MIC_LEVEL: //microphone volume
					  if (recorderSensor!=null)
						 { res[i++]=recorderSensor.lastAmp;
					  }
					  else
					  { res[i++]=0;
					  }
						break;
					case Sensors.ANDROID_MIC_PITCH: //microphone pitch
						if (recorderSensor!=null)
						{ res[i++]=recorderSensor.lastPitch;
						}
						else res[i++]=0;
						break;
				 case Sensors.ANDROID_ACCELERATION_X: //acceleration x
					 // Divides by standard gravity to report g: a reading of 9.80665 gives 1.0.
					 res[i++]=lastAccValue[0]/gravity;
					 break;
				 case Sensors.ANDROID_ACCELERATION_Y: //acceleration y
					 res[i++]=lastAccValue[1]/gravity;
					 break;
				 case Sensors.ANDROID_ACCELERATION_Z: //acceleration z
					 res[i++]=lastAccValue[2]/gravity;
					 break;
			  }
		  }
		}
		return res;
	}
	
	public void startPolling(boolean fullPolling)
	{
		// Repeat calls while polling do nothing, so a run started after on-demand polling keeps
		// the normal light rate.
		if (isPolling==false)
		{
			Log.d("LabTrace",String.format("***** start polling *******"));
			if (temperatureSensor!=null) mSensorManager.registerListener(this,temperatureSensor,SensorManager.SENSOR_DELAY_NORMAL);
			if (lightSensor!=null) mSensorManager.registerListener(this, lightSensor, (fullPolling ? SensorManager.SENSOR_DELAY_UI : SensorManager.SENSOR_DELAY_NORMAL));
			if (accSensor!=null) mSensorManager.registerListener(this,accSensor,SensorManager.SENSOR_DELAY_GAME);
			Log.d("LabTrace",String.format("starting a new Recorder"));
			if (recorderSensor!=null)
			{ Log.d("LabTrace",String.format("********* previous isRecording=%b",recorderSensor.isRecording()));
				Log.d("LabTrace",String.format("********* threadRunning=%b",recorderSensor.threadRunning));
			}
			// Each start creates a fresh Recorder on its own thread; stopPolling only tells the
			// current one to stop recording.
			recorderSensor=new Recorder(mHandler);
			recorderSensor.setRecording(true);
			thread = new Thread(recorderSensor);
			thread.start();
			isPolling=true;
			isRunning=fullPolling;
		}
	}
	
	public void stopPolling()
	{
		if (isPolling)
		{Log.d("LabTrace",String.format("***** stop polling *******"));
			// Unregisters this listener from every sensor at once.
			mSensorManager.unregisterListener(this);
			isPolling=false;
			recorderSensor.setRecording(false);
		}
	}

@Override
public void onAccuracyChanged(Sensor sensor, int accuracy) {
	
}

@Override
public void onSensorChanged(SensorEvent event) {
	int i;
	// Caches the newest reading per type; getAndroidSensorValues reads these on the Timer thread.
	int type=event.sensor.getType();
	switch (type)
	{
	  case Sensor.TYPE_AMBIENT_TEMPERATURE:
		  lastTemperatureValue=event.values[0];
		  break;
	  case Sensor.TYPE_LIGHT:
		  lastLightValue=event.values[0];
		  break;
		case Sensor.TYPE_ACCELEROMETER:
			for (i=0; i<3; i++) lastAccValue[i]=event.values[i];
			break;
	}
}

/**
 * Runs on the Timer thread. MESSAGE_GOT_TABLET_ONLINE carries the sample index in arg1 and the values
 * in the bundle.
 */
public void doTimerTick()
{
	Bundle bundle=new Bundle();
	//collect sensors
	bundle.putDoubleArray("AndroidSensVals",getAndroidSensorValues());
	bundle.putInt("nsamp",iSamp);
	mHandler.obtainMessage(GlobiLab.MESSAGE_GOT_TABLET_ONLINE,iSamp,-1,bundle).sendToTarget();
	
	iSamp++;
	// iSamp is checked after incrementing, so RunSamp 5 sends ticks 0..4 and then stops; a RunSamp
	// of 0 or less is never matched and the run continues until stop is called.
	if (iSamp==nSamp) stop();
}

public void startRun(int msSamp,int RunSamp)
{
  // Cancels any timer left from an earlier run before starting another.
  if (timer!=null)
  { timer.cancel();
    timer=null;
  }
  // Set here as well because startPolling skips its own assignment when polling is already on.
  isRunning=true;
  nSamp=RunSamp;
  iSamp=0;
	startPolling(true);
	
  timer=new Timer();
  // The first tick fires at once, then every msSamp milliseconds measured from the scheduled
  // start, not from the previous tick's end.
  timer.scheduleAtFixedRate(new TimerTask()
   { @Override
     public void run()
	  	{
       doTimerTick();
	     }
   },
   0, //no delay
   msSamp //period
  );
}

public void stop()
{ timer.cancel();
  timer=null;
  isRunning=false;
  
  Log.d("LabTrace",String.format("DeviceSensor.stop() - calling stopPolling()"));
  stopPolling();
  
  // MESSAGE_GOT_TABLET_STOP tells the handler the run has ended.
  mHandler.obtainMessage(GlobiLab.MESSAGE_GOT_TABLET_STOP).sendToTarget();
}
}
