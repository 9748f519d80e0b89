/*
 * Records mono 16-bit microphone audio on its own thread, and after each buffer stores an RMS
 * level in dB and the strongest FFT frequency in lastAmp and lastPitch. The caller sets recording
 * on with setRecording(true) before the thread starts, because run loops only while the flag is
 * true. Clearing the flag, or the app pausing, ends the loop and releases the recorder.
 * threadRunning tells whether run is still active. Recorder setup is tried up to 10 times before
 * run gives up.
 */
package com.pelvedex.globilab.device;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.pelvedex.datahub.GlobiLab;
import com.pelvedex.fft.FFT;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Recorder implements Runnable {
	
	  private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	  private int frequency;
	  private int channelConfiguration;
	  private volatile boolean isRecording = false;
	  private static final int MY_MSG = 1; 
	  
	  /**
	   * These buffers are allocated in run at bufferSize, so measure works only after run has got
	   * that far.
	   */
	  short[] tempBuffer;
	  double[] fftOut;
	  double[] real; 
	  double[] imag; 
	  
	  public double  lastPitch = 0;	
	  public double  lastAmp = 0;
	  public boolean threadRunning = false;
	  
	  Handler handle;
	  
	  public Recorder(Handler handler) {
		  setFrequency(8000);	    
		  setChannelConfiguration(AudioFormat.CHANNEL_IN_MONO);
		  handle = handler; 
	  }

	  public int getAudioEncoding() {
	    return audioEncoding;
	  }
	  
	  public int getChannelConfiguration() {
		return channelConfiguration;
	  }
	
	  public int getFrequency() {
		return frequency;
	  }
	  
	  public boolean isRecording() {
		  return isRecording;
	  }
	  
	  
	  /**
	   * bsize must not exceed the buffer lengths. The zeroed part of the buffer that read did not
	   * fill is included in the RMS and the FFT.
	   */
	  public double measure(int bsize) {
		   	    
		    final double Z = 406.2;
			final double P0 = 20e-6;
			
			double max = 0;
			int    max_index = 0;
			double Istar    = 0;
			double rms = 0.0;
			double mRmsSmoothed = 0.0;
			double mAlpha = 0.9;
			double mGain = 20.0; 			// feeling...

			for (int i = 0; i < bsize; i++) {
				rms = (rms + tempBuffer[i]*tempBuffer[i]);
				real[i] = tempBuffer[i];
				imag[i] = 0;
			}
			rms = Math.sqrt(rms / bsize);
			// The smoothed value starts at 0 on each call, so it is always 0.1*rms. With the gain
			// of 20, an rms of 1000 gives 20*log10(2000) ≈ 66.0 dB, and silence gives negative
			// infinity.
			mRmsSmoothed = (mRmsSmoothed * mAlpha) + ((1.0 - mAlpha) * rms);
			double rmsdB = 20.0 * Math.log10(mGain*mRmsSmoothed);
			
	        fftOut = FFT.fft(real, imag, true);

	        // The FFT output is read as interleaved real and imaginary pairs. Bin 0 (DC) is
	        // skipped, and if every magnitude is 0 then max_index stays 0, giving 0 Hz and an
	        // Istar of 0.
	        for(int i = 1; i < bsize / 2; i++){
	            double w = Math.hypot(fftOut[i*2], fftOut[i*2 + 1]);
	            if (w > max) {
	            	max_index = i;
	               	max = w; 
	            }
	        }
	        
	        // The peak bin's frequency: 8000 × 100 / 4096 gives 195.3.
	        double Hz = (double) getFrequency() * max_index / bsize;
	        double P_amp = 2.0 * max / bsize;	      
	        double I = 2.0 * Z * 2.0 * Math.PI * Math.PI * Hz * Hz * P_amp * P_amp;
	        double P = Math.sqrt(Z * I);
	        
	        // Skipping P == 0 keeps log10 from returning negative infinity, which round would
	        // reject when it builds its BigDecimal.
	        if (P != 0.0)
	        	Istar = round( 20.0 * Math.log10(P / P0) / 10.0 , 3);
	        
	        lastPitch 	= Hz;
	        lastAmp   	= rmsdB;
	        
	        return Istar;
	      }
	  
	  public double round(double value, int places) {

	      // Going through Double.toString rounds the printed decimal, so HALF_UP turns 1.2345 into
	      // 1.235.
	      BigDecimal bd = new BigDecimal(Double.toString(value));
	      bd = bd.setScale(places, RoundingMode.HALF_UP);
	      return bd.doubleValue();
	  }
		  
	  @Override
	  public void run() {
		threadRunning = true;
		Log.d("Yuvalal", String.format("Recorder thread start"));
	    AudioRecord recordInstance = null;
	    
	    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
 	    
	    short bufferSize = 4096;
	    
	    int minBufferSize = AudioRecord.getMinBufferSize(getFrequency(),   
	        getChannelConfiguration(), getAudioEncoding());
	    
	    // A larger minimum replaces the 4096 default and switches the rate to 16000 Hz, after the
	    // minimum was already queried at the old rate.
	    if (minBufferSize > bufferSize) {
	    	bufferSize = (short)minBufferSize;
	    	setFrequency(16000);
	    }

	    Log.d("Yuvalal", String.format("min buf size = %d", minBufferSize));
	    
	    boolean OK = false;
	    int nTries = 0;
	    
	    try {
	    	Thread.sleep(300);
	    } catch (InterruptedException e1){
	    	e1.printStackTrace();
	    }
	    
	    // Each failed attempt, whether the constructor threw or the state stayed uninitialized,
	    // waits 200 ms before the next; ten failures end run.
	    while (!OK && nTries < 10) {	    
	    
		    try {
		    	recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, 
		    		getFrequency(), getChannelConfiguration(),
		    		getAudioEncoding(), bufferSize);
		        
		    } catch (IllegalArgumentException e){
		        Log.d("Yuvalal", String.format("caught recorder exception: %s", e.getMessage()));
		    }	
		    
		    if (recordInstance == null || recordInstance.getState() == AudioRecord.STATE_UNINITIALIZED) {
		    	if (recordInstance != null) recordInstance.release();
		    	nTries++;
		    	Log.d("Yuvalal", String.format("Init of recorder, try %d failed, sleep 200ms", nTries));
		    	try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		    }
		    else OK = true;
	    }
	    
	    if (OK) 
			Log.d("Yuvalal", String.format("Init of recorder succeeded!! " + recordInstance.toString()));
	    else {
	    	Log.d("Yuvalal", String.format("Init of recorder failed!!"));
	    	// Clearing both flags lets the caller see that nothing is recording.
	    	isRecording = false;
	    	threadRunning = false;
	    	return;
	    }
	    
	    tempBuffer = new short[bufferSize];
	       
	    real 		= new double[bufferSize];
	    imag 		= new double[bufferSize];
	    fftOut 		= new double[bufferSize];
	    		    
	    recordInstance.startRecording();

	    while(isRecording) {
	    	// zero buffer anyway
	    	for (int i = 0; i < tempBuffer.length; i++)
	    		tempBuffer[i] = 0;

		    // Reads at most half the buffer, and the zeroing above keeps the rest, or a short
		    // read, at 0. The returned count or error code is only logged.
		    int out = recordInstance.read(tempBuffer, 0, bufferSize / 2);
			Log.d("Yuvalal", String.format("read output = %d", out));

		    if (GlobiLab.isPaused) {
		    	// the thread may keep running while the app is paused; stop recording then
		    	Log.d("Yuvalal", String.format("Detected thread running while app paused!"));
		    	// The loop still measures this buffer, then exits.
		    	isRecording = false;
		    }
		    // FFT 
		    measure(bufferSize);
		      
	    }
	    
	    recordInstance.stop();
	    recordInstance.release();
	    
		Log.d("Yuvalal", String.format("leaving thread. set to null " + recordInstance.toString()));
	   
		threadRunning = false;
	  }
	  
	  public void setChannelConfiguration(int channelConfiguration) {
	    this.channelConfiguration = channelConfiguration;
	  }
	
	  public void setFrequency(int frequency) {
	    this.frequency = frequency;
	  }
	  
	  /**
	   * The field is volatile, so the recording thread sees the change on its next loop check.
	   */
	  public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;  
	  }	  
	  
}
