/*
 * Holds one OneSensorExpData curve per sensor slot, with the slot's sensor ID in a parallel list.
 * Samples arrive by one of four routes: the demo generator, live bundles (addOneSample,
 * addDymoSamples), a two-stage download (collectDownloadBytes for every packet, then
 * useDownloadBytes), or setDataFromFile. Each of the last three calls newExperiment before filling
 * slots. Slot 0 drives the time axis used by firstX, lastX, range and getFormattedT. curveFit
 * produces fit coefficients, and createRegressionCurve appends a curve built from a Bundle after
 * the measured ones.
 */
package com.pelvedex.globilab.data;

import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;

import com.pelvedex.globilab.device.Sensors;

import java.util.ArrayList;

public class ExperimentData
{

	/**
	 * Indexed by slot. Every iSens argument in this class means a position here, and regression
	 * curves sit after the measured curves.
	 */
	private ArrayList<OneSensorExpData> _sensDataList = null;
	public ArrayList<Number> _xVals = null;
	/**
	 * newExperiment stores the caller's list object itself, so createRegressionCurve's add also
	 * grows that caller's list.
	 */
	public ArrayList<Integer> sensors = null;
	public int nSens = 0;

	int axisSens = 0; // default sensor is the first in list

	/**
	 * Raw download bytes, allocated when packet 0 arrives. posInBigBuf is the write position while
	 * collecting and the read position in useDownloadBytes.
	 */
	private byte[] bigBuffer;

	int posInBigBuf = 0;
	public ArrayList<Integer> downloadSens = null;
	/**
	 * Slot indices of the GPS latitude and longitude sensors, or -1 when the experiment has none.
	 */
	public int gpsLatSens = -1;
	public int gpsLongSens = -1;

	public boolean online = false;
	public double range = 0;

	public ExperimentData()
	{
		_sensDataList =  new ArrayList<OneSensorExpData>();
		_xVals = new ArrayList<Number>();
	}

	public OneSensorExpData getSensData(int iSens)
	{
		// Indices past the end fall back to slot 0, but a negative index or an empty list still
		// makes ArrayList.get throw.
		if (iSens>=_sensDataList.size()) iSens=0;
		return _sensDataList.get(iSens);
	}

	public void newDemoExp()
	{
		ArrayList<Integer> slist = new ArrayList<Integer>();
		slist.add(Sensors.MICROPHONE);
		slist.add(Sensors.AMB_TEMP);
		slist.add(Sensors.HUMIDITY);
		newExperiment(slist);

		int Nsamp = 500;
		_sensDataList.get(0).setDt(1);
		_sensDataList.get(1).setDt(1);
		_sensDataList.get(2).setDt(1);
		for (int i=0; i<Nsamp; ++i)
		{
			_sensDataList.get(0).addRealVal(i, 1.5+Math.sin(2*Math.PI/Nsamp*i));
			_sensDataList.get(1).addRealVal(i, 20+10*Math.abs(Math.cos(10*Math.PI/Nsamp*i)));
			// The divisor is 0.1*500 = 50, so i=250 gives 50 and i=0 gives 50+20*atan(atan(-5)),
			// about 31.2, a smooth step centred on the middle sample.
			_sensDataList.get(2).addRealVal(i, 50+20*Math.atan(Math.atan((i-250)/(0.1*Nsamp))));
		}
	}

	public void newExperiment(ArrayList<Integer> si)
	{

		Log.d("Yuvalal", "New Experiment, clear all");

		_xVals.clear();
		range = 0;
		gpsLongSens = -1;
		gpsLatSens = -1;
		// This loop must run while nSens still holds the old count, before it is reassigned below.
		for (int i=0; i<nSens; ++i)
		{
			_sensDataList.get(i).clear();
		}
		_sensDataList.clear();
		sensors = si;
		nSens = si.size();
		for (int i=0; i<nSens; ++i)
		{
			int ID = sensors.get(i);
			_sensDataList.add(new OneSensorExpData(ID));
			// sensor IDs Sensors.GPS_LAT and Sensors.GPS_LONG are GPS latitude and longitude
			if (ID==Sensors.GPS_LAT) gpsLatSens = i;
			// If an ID repeats, the later slot wins.
			if (ID==Sensors.GPS_LONG) gpsLongSens = i;
		}


		for (int i=0; i<si.size(); ++i)
		{
			Log.d("Yuvalal", "New Experiment, sensID=" + String.valueOf(si.get(i)) + "\n");
		}

	}

	public boolean hasGPS() {return gpsLatSens>=0;}

	// for online experiments
	public void addOneSample(Bundle b, double dt)
	{
		online = true;
		int Nsamp = b.getInt("nsamp");
		// Time is the sample counter scaled by dt: nsamp 20 with dt 0.1 gives t=2.0. With dt 0 the
		// raw counter is used.
		double t = Nsamp*dt;
		if (dt==0) t= Nsamp;
		byte[] buf = b.getByteArray("sensVals");
		double[] androidValsBuf = b.getDoubleArray("AndroidSensVals");
		int pos = 0;
		int andPos = 0;
		for (int i=0; i<nSens; ++i)
		{
			OneSensorExpData sens = _sensDataList.get(i);
			// Slots whose ID is not above NO_SENS take no bytes or doubles, so later sensors still
			// read at the right offsets.
			if (sensors.get(i)>Sensors.NO_SENS)
			{
				if (Nsamp==0)
				{
					// First sample, create necessary stuff
					sens.setDt(dt);
					Log.d("Yuvalal", "ExpData: dt=" + dt);
				}

				int ID = sensors.get(i);
				double val;
				if (!Sensors.isAndroid(ID))
				{
					// Device sensors are packed back to back in slot order, each getNBytes wide,
					// while Android sensors take the next double from their own array.
					val = Sensors.getPhysicalValue(buf, pos, ID);
					pos += Sensors.getNBytes(ID);
				}
				else
				{
					val = androidValsBuf [andPos];
					++andPos;
				}

				sens.addRealVal(t, val);
			}
		}
		// range is recomputed from slot 0 after every sample.
		range = lastX() - firstX();
	}

	// for online experiments
	public void addDymoSamples(Bundle b, int Nsamp, double dt)
	{
		online = true;
		int L = b.getInt("length");
		int[] vals = b.getIntArray("dymoVals");
		for (int j=0; j<nSens; ++j)
		{
			OneSensorExpData sens = _sensDataList.get(j);
			if (Nsamp==0) sens.setDt(dt);
			for (int i=0; i<L; ++i)
			{
				// The value array holds five ints per sample, and the column is the sensor ID
				// minus Sensors.FA_FORCE50, so only IDs 250 to 254 stay inside a row.
				int sensIndex = sens.sensID - Sensors.FA_FORCE50;
				// Each sample row is five ints long. With Nsamp 100 and dt 0.01, the row i=3 lands
				// at t=1.03.
				double val = Sensors.convert(vals[i*5+sensIndex], sens.sensID);
				sens.addRealVal((Nsamp+i)*dt, val); // don't know t
			}
		}
		range = lastX() - firstX();
	}

	public int collectDownloadBytes(Bundle b)
	{
		/*
		"packNum"
		"bytesPerSamp"
		"samples" = total samples
		"sensorIDs"
		"downloadBytes"
		*/

		int packNum = b.getInt("packNum");

		// Packet 0 must come first: it resets the buffer and the sensor list that useDownloadBytes
		// later replays.
		if (packNum==0)
		{
			int bytesPerSamp = b.getInt("bytesPerSamp");
			int samples = b.getInt("samples");
			downloadSens = b.getIntegerArrayList("sensorIDs");
			Log.d("Yuvalal", "****collect0: " + downloadSens.toString());


			// The product is formed in long so it cannot wrap. For example, 1000 samples of 6
			// bytes give 6000. Negative or oversized sizes leave a zero-length buffer.
			long bufSize = (long) samples * bytesPerSamp;
			if (samples < 0 || bytesPerSamp < 0 || bufSize > Integer.MAX_VALUE) bufSize = 0;
			bigBuffer = new byte[(int) bufSize];
			posInBigBuf = 0;
		}

		byte[] temp = b.getByteArray("downloadBytes");
		// The copy is clamped to the room left, so surplus packet bytes are dropped. For example,
		// with length 100, position 95 and a 10-byte packet, 5 bytes are copied.
		int toCopy = Math.max(0, Math.min(temp.length, bigBuffer.length - posInBigBuf));
		System.arraycopy(temp, 0, bigBuffer, posInBigBuf , toCopy);
		posInBigBuf += toCopy;

		// Returns the total bytes gathered so far, which the caller can compare with the expected
		// size.
		return posInBigBuf;
	}

	public double dtForDownload = 0;
	public void useDownloadBytes()
	{
		online = false;
		double dt = dtForDownload;
		// A zero dtForDownload is replaced by 1 only for the time stamps. setDt below still
		// receives the raw value.
		if (dt==0) dt=1;
		newExperiment(downloadSens);
		int nSamp = 0;
		double t;
		posInBigBuf = 0;
		// Each pass reads one sample from every real sensor in slot order, so the byte layout must
		// match downloadSens.
		while ( posInBigBuf < bigBuffer.length)
		{
			for (int i=0; i<nSens; ++i)
			{
				OneSensorExpData sens = _sensDataList.get(i);
				if (nSamp==0)
				{
					// First sample, create necessary stuff
					sens.setDt(dtForDownload);

				}

				if (sensors.get(i)>Sensors.NO_SENS)
				{
					double val = Sensors.getPhysicalValue(bigBuffer, posInBigBuf, sensors.get(i));
					posInBigBuf += Sensors.getNBytes(sensors.get(i));
					// The nSamp-th pass is stamped nSamp*dt, for example pass 4 with dt 0.5 at
					// t=2.0.
					t = nSamp*dt;
					sens.addRealVal(t, val);

				}
			}
			++nSamp;
		}
	}

	/**
	 * vals is indexed [slot][sample]. The parameter nSens shadows the field, so only that many
	 * slots are filled.
	 */
	public void setDataFromFile(float[][] vals, ArrayList<Integer> sensID, int nSens, int Nsamp, float t0, float dt)
	{
		online = false;
		newExperiment(sensID);
		float t;

		Log.d("Yuvalal", String.format("gps: %d %d", gpsLatSens, gpsLongSens));

		for (int j=0; j<nSens; ++j)
		{
			OneSensorExpData sens = _sensDataList.get(j);
			for (int i=0; i<Nsamp; ++i)
			{

				if (i==0) sens.setDt(dt);
				t = t0 + i*dt;
				// With dt 0 the sample index replaces the time, and t0 is ignored.
				if (dt==0) t= i;
				sens.addRealVal(t, vals[j][i]);
			}
		}

	}

	/**
	 * The new curve copies the original slot's sensor ID and takes its data from orig and the
	 * Bundle. The returned value is its slot index.
	 */
	public int createRegressionCurve(Bundle b, int iOrigCurve)
	{
		OneSensorExpData orig = _sensDataList.get(iOrigCurve);
		int ID = orig.sensID;
		sensors.add(ID);
		++nSens;
		Log.d("Yuvalal", "add reg data: mode=" + b.getInt("mode"));
		OneSensorExpData rc = new OneSensorExpData(orig, b);
		_sensDataList.add(rc);
		return nSens-1;
	}

	/**
	 * iCurve counts regression curves only, so 0 means the first regression curve in slot order.
	 * Returns the removed slot index, or -1 if no such curve exists.
	 */
	public int removeRegCurve(int iCurve)
	{
		int iReg = 0;
		for (int i=0; i<_sensDataList.size(); ++i)
		{
			OneSensorExpData sens = _sensDataList.get(i);
			if (sens.isReg())
			{
				if (iReg==iCurve)
				{
					_sensDataList.remove(sens);
					--nSens;
					return i;
				}
				else ++iReg;
			}
		}
		Log.d("Yuvalal", "ExpData: Couldn't find reg data to remove");
		return -1;
	}

	public void setRange(float newRange)
	{
		// Resampling runs only when the range actually changes, and only for measured curves.
		if(range!=newRange)
		{
			range = newRange;
			for (int i=0; i<_sensDataList.size(); ++i)
			{
				OneSensorExpData sens = _sensDataList.get(i);
				if (!sens.isReg()) sens.checkResamp(range);
			}
		}

	}

	public void noResamp()
	{
		for (int i=0; i<_sensDataList.size(); ++i)
		{
			OneSensorExpData sens = _sensDataList.get(i);
			if (!sens.isReg()) sens.checkResamp();
		}
	}

	/**
	 * Returns one Bundle per measured curve. The spread is a population standard deviation: values
	 * 1, 2, 3 give mean 2 and stdv sqrt(2/3), about 0.816.
	 */
	public ArrayList<Bundle> getStats()
	{
		ArrayList<Bundle> out = new ArrayList<Bundle>();
		double val;
		double mean, stdv;

		for (OneSensorExpData sens : _sensDataList)
		{
			if (sens.isReg()) continue;

			Bundle b = new Bundle();

			mean = 0;
			int N = sens.sizeNoResamp();
			for (int i=0; i<N; ++i)
			{
				val = sens.rawY(i);
				mean += val;
			}
			// An empty curve gives 0/0 here, so the mean and stdv come out NaN.
			mean /= N;

			stdv = 0;
			for (int i=0; i<N; ++i)
			{
				val = sens.rawY(i);
				stdv += Math.pow(val-mean, 2.0);

			}
			stdv = Math.sqrt(stdv / N);

			b.putString("sensor", sens.name);
			b.putFloat("min", (float)sens.getMinVal());
			b.putFloat("max", (float)sens.getMaxVal());
			b.putFloat("average", (float)mean);
			b.putFloat("stdv", (float)stdv);
			b.putInt("num", N);
			b.putDouble("rate", sens.getDt());
			// Display precision is capped at three decimals.
			b.putInt("prec", Math.min(sens.prec, 3));
			out.add(b);
		}
		return out;
	}

	public final static int FIT_LINEAR = 0;
	public final static int FIT_QUAD = 1;
	public final static int FIT_NONE = 2;

	// do linear or quadratic fit to a portion of a curve
	public Bundle curveFit(int mode, int iSens, double x1, double x2)
	{

		// Swapping the bounds lets callers pass the interval in either order.
		if (x1 > x2)
		{
			double temp = x1;
			x1 = x2;
			x2 = temp;
		}

		ArrayList<PointF> vals = new ArrayList<PointF>();

		// first point is directly interpolated from original curve (not sampled / rounded).
		OneSensorExpData sens = _sensDataList.get(iSens);
		vals.add(new PointF((float)x1, (float)sens.interpolateY(x1,false)));

		// next, find all points in (x1,x2). First sample in range: x > x1
		int iMin;
		// iMin is the first sample strictly after x1, or nSamp if there is none. With x1=2.5,
		// x2=4.5 and samples at whole seconds, the points are 2.5, 3, 4 and 4.5.
		for (iMin = 0; iMin<nSamp(iSens); ++iMin)
		{
			if (getT(iSens, iMin)>x1) break;
		}

		for (int i = iMin; i < nSamp(iSens); ++i)
		{
			if (getT(iSens, i)>=x2) break;
			vals.add(new PointF((float)getT(iSens, i),(float)getY(iSens, i)));
		}

		// last point is directly interpolated
		vals.add(new PointF((float)x2, (float)sens.interpolateY(x2,false)));

		Log.d("Yuvalal", String.format("do reg: [%f,%f]", x1, x2));

		Bundle coeffs;
		// Any mode other than FIT_LINEAR, FIT_NONE included, takes the quadratic path.
		if (mode==FIT_LINEAR)
		{
			coeffs = linearRegression(vals);
		}
		else
		{
			coeffs = quadRegression(vals);
		}
		coeffs.putInt("mode", mode);
		coeffs.putDouble("x1", x1);
		coeffs.putDouble("x2", x2);
		return coeffs;
	}

	/**
	 * Ordinary least squares on centred sums. For (0,1), (1,3), (2,5): the averages are 1 and 3,
	 * SSxx=2, SSxy=4, so slope 2, intercept 1 and r=1. Equal x values make SSxx 0, so the slope
	 * becomes infinite or NaN.
	 */
	public Bundle linearRegression(ArrayList<PointF> vals)
	{
		double Sx=0, Sy = 0;
		double SSxx = 0;
		double SSxy = 0;
		double SSyy = 0;

		int N = vals.size();
		for (int i=0; i<N; ++i)
		{
			Sx += vals.get(i).x;
			Sy += vals.get(i).y;
		}
		double Xavg = Sx/N;
		double Yavg = Sy/N;

		for (int i=0; i<N; ++i)
		{
			SSxx += Math.pow(vals.get(i).x - Xavg, 2.0);
			SSxy += (vals.get(i).x - Xavg)*(vals.get(i).y - Yavg);
			SSyy += Math.pow(vals.get(i).y - Yavg, 2.0);
		}

		Bundle out = new Bundle();

		double slope = SSxy / SSxx;
		out.putDouble("a", slope);
		double intercept = Yavg - slope*Xavg;
		out.putDouble("b", intercept);

		// Taking the root of a square drops the sign, so r is the magnitude of the correlation and
		// never negative.
		double R = Math.sqrt((SSxy*SSxy)/(SSxx*SSyy));
		out.putDouble("r", R);

		return out;

	}

	public Bundle quadRegression(ArrayList<PointF> vals)
	{

		double S10 = 0, S20 = 0, S30 = 0, S40 = 0;
		double S01 = 0, S11 = 0, S21 = 0, S31 = 0, S41 = 0;

		// Sjk = Sum(Xi^j * Yi^k), with X shifted by the first x value
		double S00 = vals.size();
		// Shifting by the first x keeps the fourth powers small when times are large, which limits
		// rounding in the determinants.
		double x0 = vals.get(0).x;
		for (int i=0; i<vals.size(); ++i)
		{
			double X = vals.get(i).x - x0;
			double Y = vals.get(i).y;

			S10 += X;
			S20 += Math.pow(X,2);
			S30 += Math.pow(X, 3);
			S40 += Math.pow(X, 4);
			S01 += Y;
			S11 += X*Y;
			S21 += Math.pow(X,2)*Y;
			S31 += Math.pow(X,3)*Y;
			S41 += Math.pow(X,4)*Y;
		}

		double A0,A1,A2,A;

		A0 = (S01*S10*S30 - S11*S00*S30 - S01*S20*S20 + S11*S10*S20 + S21*S00*S20 - S21*S10*S10);
		A1 = (S11*S00*S40 - S01*S10*S40 + S01*S20*S30 - S21*S00*S30 - S11*S20*S20 + S21*S10*S20);
		A2 = (S01*S20*S40 - S11*S10*S40 - S01*S30*S30 + S11*S20*S30 + S21*S10*S30 - S21*S20*S20);
		// A is the determinant of the normal equations. It is zero when there are fewer than three
		// distinct x values, and then the coefficients become non-finite.
		A  = (S00*S20*S40 - S10*S10*S40 - S00*S30*S30 + 2*S10*S20*S30 - S20*S20*S20);
		// shifted coeffs are: a = A0/A, b = A1/A, c = A2/A

		// parabola is Y = a(X-x0)^2 + b(X-x0) + c = a*X^2 + (b-2*a*x0)X + a*x0^2 - b*x0 + c
		double a = (A0/A);
		double b = (A1/A) - 2*a*x0;
		double c = a*x0*x0 - (A1/A)*x0 + (A2/A);

		// correlation between data and fitted values
		double sumY = 0;
		double sumFit = 0;
		double sumY2 = 0;
		double sumYFit = 0;
		double sumFit2 = 0;
		for (int i=0; i<vals.size(); ++i)
		{
			double X = vals.get(i).x;
			double Y = vals.get(i).y;

			// Fitted values are evaluated with the unshifted coefficients at the original x.
			double Yi = a*X*X + b*X + c;

			sumY += Y;
			sumFit += Yi;
			sumY2 += Y*Y;
			sumYFit += Y*Yi;
			sumFit2 += Yi*Yi;
		}

		double N = vals.size();
		// This r correlates measured Y with fitted Y. Here sumY holds sums of the measured values
		// and sumFit sums of the fitted values.
		double r = (N*sumYFit - sumY*sumFit) / (Math.sqrt(N*sumY2 - sumY*sumY) * Math.sqrt(N*sumFit2 - sumFit*sumFit));


		Bundle out = new Bundle();
		out.putDouble("a", a);
		out.putDouble("b", b);
		out.putDouble("c", c);
		out.putDouble("r", r);
		return out;
	}

	public double renormVal(double y, int iSens)
	{
		OneSensorExpData sens = _sensDataList.get(iSens);
		return sens.renormVal(y);
	}

	public double normVal(double y, int iSens)
	{
		OneSensorExpData sens = _sensDataList.get(iSens);
		return sens.normVal(y);
	}

	// get X at element i of iSens curve (physical)
	public double getT(int iSens, int i)
	{
		if (_sensDataList.size() <= iSens) return 0;
		OneSensorExpData sens = _sensDataList.get(iSens);
		return sens.getT(i);
	}

	// get X at element i of first curve (physical)
	public double getT(int i) {return getT(0, i);}
	public String getFormattedT(int i)
	{
		OneSensorExpData sens = _sensDataList.get(0);
		double dt = sens.getDt();
		if (dt==0) dt=1.0;
		// Decimals follow dt: dt 0.01 gives 2, dt 0.05 gives ceil(1.30)=2, and dt 5 gives a
		// negative value that is clamped to 0.
		int prec =  (int)Math.ceil(-Math.log10(dt));
		if (prec<0) prec=0;
		return String.format("%." + prec + "f", sens.getT(i));
	}

	// get Y at element i of iSens curve (physical)
	public double getY(int iSens, int i)
	{
		OneSensorExpData sens = _sensDataList.get(iSens);
		return sens.rawY(i);
	}

	public double getNormY(int iSens, int i)
	{
		return normVal(getY(iSens, i), iSens);
	}

	public String getFormattedY(int iSens, int i)
	{
		OneSensorExpData sens = _sensDataList.get(iSens);
		// Sensors.format chooses the text form from the sensor ID.
		return Sensors.format(sens.sensID, sens.rawY(i));
	}

	// get smallest X value for a sensor
	public double firstX(int iSens)
	{
		if (_sensDataList.size() <= iSens) return 0;
		OneSensorExpData sens = _sensDataList.get(iSens);
		return sens.getFirstT();
	}

	public double firstX() {return firstX(0);}

	// get largest X value for a sensor
	public double lastX(int iSens)
	{
		if (_sensDataList.size() <= iSens) return 0;
		OneSensorExpData sens = _sensDataList.get(iSens);
		return sens.getLastT();
	}

	public double lastX() {return lastX(0);}

	public double getDt()
	{
		OneSensorExpData sens = _sensDataList.get(0);
		return sens.getDt();
	}

	// returns number of samples of sensor at iSens in experiment
	public int nSamp(int iSens)
	{
		if (_sensDataList.size() <= iSens) return 0;
		return _sensDataList.get(iSens).sizeNoResamp();
	}

	// returns number of samples of the first sensor in experiment
	public int nSamp() {return nSamp(0);}

	/**
	 * Names come in slot order, regression curves included, so positions line up with iSens.
	 */
	public String[] sensorList()
	{
		ArrayList<String> out = new ArrayList<String>();

		for (OneSensorExpData sens : _sensDataList)
		{
			out.add(sens.name);
		}
		return out.toArray(new String[out.size()]);
	}
}
