/*
 * Stores one plotted series for androidplot. The series is either sampled (time, value) pairs
 * appended through addRealVal, or, when built from a fit Bundle, a curve of REGRESSION_MAX points
 * computed from coefficients over regX1..regX2. Each sample widens a plot window
 * (minGraphVal..maxGraphVal) that defines a linear map onto 0..1, and getY always returns values
 * through that map; a fit series borrows its original's map so both share one scale. checkResamp
 * sets resampFactor, which size, getX and getY use to show every n-th stored sample.
 */
package com.pelvedex.globilab.data;

import android.os.Bundle;
import android.util.Log;

import com.androidplot.xy.XYSeries;
import com.pelvedex.globilab.device.Sensors;

import java.util.ArrayList;

/**
 * Holds one sensor's series for the plot: either raw samples (regType FIT_NONE) or a fitted curve
 * computed from another series. Y values are handed to the plot normalized.
 */
public class OneSensorExpData implements XYSeries
{
	private ArrayList<Double> realVals=null;
	/**
	 * True extremes of the stored values, kept apart from the plot window below, which is padded
	 * and clamped to the sensor range.
	 */
	private double maxVal;
	private double minVal;
	private double maxGraphVal;
	private double minGraphVal;
	/**
	 * Linear map val*normScale+normOffset set by recalcNorm; for a fit series normVal and
	 * renormVal overwrite it with regOrig's.
	 */
	private double normScale;
	private double normOffset;
	private double sensMax;
	private double sensMin;
	/**
	 * Smallest window width, 5% of the sensor span: a 0..100 sensor gives 5.
	 */
	private double minRange;
	private ArrayList<Double> normVals=null;
	private ArrayList<Double> xVals=null;
	public String name;
	public String unit;
	public String nameAndUnit;
	public int sensID;
	public int prec; // decimal places
	/**
	 * Sample spacing used by interpolateY and checkResamp; interpolateY treats 0 as 1, and
	 * checkResamp treats 0 or less as one point per unit of range.
	 */
	private double dt=0.1;
	public int regType=ExperimentData.FIT_NONE; // FIT_NONE: no regression, FIT_LINEAR: linear, FIT_QUAD: quadratic
	public double regA,regB,regC;
	public double regX1,regX2;
	private OneSensorExpData regOrig=null;
	
	//For resampling
	private final int resampThreshold=1000;
	public int resampFactor=1;   //resampling factor. 1 means no resampling
	public final int REGRESSION_MAX=500;

	public OneSensorExpData(int ID)
	{
		sensID=ID;
		// Range, labels and precision come from the Sensors table for this ID; the lists are
		// created only here, so a fit series built by the other constructor has none.
		Bundle sensorData = Sensors.getSensorData(sensID);
		xVals = new ArrayList<Double>();
		realVals = new ArrayList<Double>();
		normVals = new ArrayList<Double>();
		sensMin = sensorData.getDouble("min");
		sensMax = sensorData.getDouble("max");
		minRange = 0.05*(sensMax-sensMin);
		name = sensorData.getString("name");
		unit = sensorData.getString("unit");
		nameAndUnit = sensorData.getString("name<nl>[unit]");
		prec = sensorData.getInt("prec");
	}
	
	//regression constructor
	public OneSensorExpData(OneSensorExpData origSens,Bundle regData)
	{
		name = origSens.name+" <fit>";
		unit = origSens.unit;
		nameAndUnit = origSens.nameAndUnit;
		dt=origSens.dt;
		// mode picks the formula in regYCalc; x1..x2 is the time span the fit curve is drawn over.
		regType=regData.getInt("mode");
		regA=regData.getDouble("a");
		regB=regData.getDouble("b");
		regC=regData.getDouble("c");
		regX1=regData.getDouble("x1");
		regX2=regData.getDouble("x2");
		regOrig=origSens;
		Log.d("LabTrace",String.format("One: regType=%d name=%s",regType,name));
	}


	public void clear()
	{
		// A fit series holds no sample lists, so only raw series are cleared.
		if (regType==ExperimentData.FIT_NONE)
		{ realVals.clear();
				normVals.clear();
				xVals.clear();
		}
	}

	/**
	 * Appends normalized copies of samples not yet converted, starting at normVals' current size;
	 * doAll first rebuilds the map and the whole list so earlier values follow a changed window.
	 */
	private void updateNormVals(Boolean doAll)
	{
		int i;
		if (doAll)
		{ normVals.clear();
			normScale = 1/(maxGraphVal-minGraphVal);
			normOffset = -minGraphVal*normScale;
			Log.d("LabTrace","upNorm: (restart) a="+normScale+", b="+normOffset);
		}
		 Log.d("LabTrace","upNorm: normSize="+normVals.size()+", realSize="+realVals.size());	 
		 for (i=normVals.size(); i<realVals.size(); i++)
		  { Log.d("LabTrace","upNorm: inloop. i="+i);		
		  	normVals.add(normScale*realVals.get(i)+normOffset);
		  }
		 if (realVals.size()!=normVals.size()) Log.d("LabTrace","Sizes mismatch");
	}
	
	private void recalcNorm()
	{ normScale = 1/(maxGraphVal-minGraphVal);
		normOffset = -minGraphVal*normScale;
	}

	public void addRealVal(double x, double val)
	{
		// First sample: centre a window of plus or minus minRange on it, then slide it inside the
		// sensor range. With sensor 0..100 (minRange 5) and val 2, -3..7 becomes 0..5.
		if (realVals.size()==0)
		  { minGraphVal=val-minRange;
		  	maxGraphVal=val+minRange;
		  	minVal=val;
		  	maxVal=val;
		  	if (minGraphVal<sensMin) 
		  	  { minGraphVal=sensMin;
		  	  	maxGraphVal=minGraphVal+minRange;
		  	  }
		  	if (maxGraphVal>sensMax)
		  	  { maxGraphVal=sensMax;
		  	  	minGraphVal=maxGraphVal-minRange;
		  	  }
		  	recalcNorm();
		  }
		else
		{ if (val<minGraphVal)
			{ minGraphVal=val;
		    recalcNorm();
			}
			if (val>maxGraphVal)
			{ maxGraphVal=val;
		    recalcNorm();		
			}
			if (val<minVal) minVal=val;
			if (val>maxVal) maxVal=val;
		}
		xVals.add(x);
		realVals.add(val);
	}
	
	public double interpolateY(double X, boolean normalize) throws IndexOutOfBoundsException
	{	double x0,y0;
	  double x1,y1;
	  double res;
	  double dT=dt;
	  if (dT==0) dT=1;
	  if (xVals.size()==0)
		{ Log.d("LabTrace",String.format("Bad Inter. xVals of size 0"));
	  	res=0;
	  
		}
	  else 
	  { int i=(int)Math.ceil((X-xVals.get(0))/dT);
	  	if (i<=0)
	  	 { Log.d("LabTrace",String.format("Bad Inter. X=%f, X0=%f, dt=%f, i=%d==0",X,xVals.get(0),dT,i));
	  	 	 res=realVals.get(0);
	  	 	 if (normalize) res=normScale*res+normOffset;
	  	 }
	  	else if (i>=xVals.size())
	  	 { Log.d("LabTrace",String.format("Bad Inter. X=%f, X0=%f, dt=%f, i=%d > %d",X,xVals.get(0),dT,i,xVals.size()));
	  	 	 i=xVals.size()-1;
	  	 	 res=realVals.get(i);
	  	 	 if (normalize) res=normScale*res+normOffset;
	  	 }
	  	else
		  { x0=xVals.get(i-1);
		  	y0=realVals.get(i-1);
		  	x1=xVals.get(i);
		  	y1=realVals.get(i);
		  	res = y0+(X-x0)/(x1-x0)*(y1-y0);
        if (normalize) res=normScale*res+normOffset;
		  }
	  }
	  return res;
	}
	
	public double regInterpolate(int idx)
	{
		// Spreads indices 0..REGRESSION_MAX-1 evenly over regX1..regX2: index 0 gives regX1, 499
		// gives regX2.
		return regX1+(regX2-regX1)*idx/(REGRESSION_MAX-1);
	}
	public double regYCalc(int idx)
	{
		return regYCalc(regInterpolate(idx));
	}
	
	/**
	 * Any mode other than ExperimentData.FIT_LINEAR is evaluated as quadratic.
	 */
	public double regYCalc(double X)
	{ if (regType==ExperimentData.FIT_LINEAR)
			return regA*X+regB;
		else return (regA*X*X+regB*X+regC); 
	}
	
	public void checkResamp(double range)
	{
		int nPoints;
		//X is time
		if (dt>0) //regular sampling
		{ nPoints = (int)Math.ceil(range/dt); }
		else
		{ nPoints = (int)Math.ceil(range); }
		int atot=Math.min(sizeNoResamp(),nPoints);
		
		if (atot>resampThreshold)
		{ 
			resampFactor = (int)Math.ceil(nPoints/(float)resampThreshold);
		}
		else
		{ resampFactor=1;
		}
		Log.d("LabTrace",String.format("resamp factor=%d",resampFactor));
	}
	public void checkResamp() //for regressions
	{
		resampFactor=1;
	}
	
	public double renormVal(double val)
	{
		// A fit series copies its original's map first so the curve lands on the same scale as the
		// data it fits; renormVal is the inverse of normVal.
		if (regType!=ExperimentData.FIT_NONE) //set norm to original
		{ normScale=regOrig.normScale;
			normOffset=regOrig.normOffset;
		}
		return (val-normOffset)/normScale;
	}
	
	public double normVal(double val)
	{
		if (regType!=ExperimentData.FIT_NONE) //set norm to original
		{ normScale=regOrig.normScale;
			normOffset=regOrig.normOffset;
		}
		return normScale*val+normOffset;
	}
	
	public double rawY(int idx)
	{
		if (regType==ExperimentData.FIT_NONE)
		 return realVals.get(idx);
		else return regYCalc(idx);
	}
	public double getMinVal()
	{
		if (regType==ExperimentData.FIT_NONE)
			return minVal;
		else return regOrig.minVal;
	}

	public double getMaxVal()
	{if (regType==ExperimentData.FIT_NONE)
			return maxVal;
		else return regOrig.maxVal;
	}
	
	public double getDt()
	{ return dt;
	}
	
	public void setDt(double Dt)
	{Log.d("LabTrace",String.format("setting dt=%f->%f",(float)dt,(float)Dt));
	  dt=Dt;
	}
  
	public double getT(int idx)
	{
		if (regType==ExperimentData.FIT_NONE)
			return xVals.get(idx);
		else return regInterpolate(idx);
	}
	
	public double getFirstT()
	{
		if (regType==ExperimentData.FIT_NONE)
			return xVals.get(0);
		else return regX1;
	}
	
	public double getLastT()
	{
		if (regType==ExperimentData.FIT_NONE)
			return xVals.get(xVals.size()-1);
		else return regX2;
	}

	public boolean isReg()
	{
		return (regType!=ExperimentData.FIT_NONE);
	}

	public boolean isLinReg()
	{
		return (regType==ExperimentData.FIT_LINEAR);
	}
	
	public boolean isQuadReg()
	{
		return (regType==ExperimentData.FIT_QUAD);
	}
	
	public String coeff2Str(double val)
	{ return coeff2Str(val,true);
	}
	
  public String coeff2Str(double val,boolean sign)
	{  String res;
		 double aVal=Math.abs(val);
	   // Decimals grow as the value shrinks, minimum 1: 0.0034 gives floor(log10)=-3, so 3 places;
	   // 0 gets 1.
	   int prec=aVal==0 ? 1 : Math.max(1,(int)-Math.floor(Math.log10(aVal)));
		 // The sign is printed as a separate token so the number reads as a term in regFormula,
		 // e.g. 2.5 gives "+ 2.5".
		 if (sign)
	   { res=String.format("%s %."+prec+"f",(val>0 ? "+" : "-"),Math.abs(val));
	   }
		 else
			res=String.format("%."+prec+"f",val);
		return res;
	}
	
	public String regFormula()
	{
		// Linear a=2, b=-0.5 gives "val=2.0 t - 0.5".
		if (regType==ExperimentData.FIT_LINEAR)
		  return String.format("val=%s t %s",coeff2Str(regA,false),coeff2Str(regB));		
		else
			return String.format("val=%s t\u00b2 %s t %s",coeff2Str(regA,false),coeff2Str(regB),coeff2Str(regC));		
	}
	
	public int sizeNoResamp()
	{ 
	  if (regType==ExperimentData.FIT_NONE)
		 return xVals.size();
	  else
	  { return REGRESSION_MAX; }
	}
	
	//XYSeries interface methods:
	  @Override
	  public String getTitle() {
			return name;
		}

		@Override
		public int size() {
			// Integer division drops the trailing remainder: 3005 samples with factor 3 give 1001
			// points, so getX and getY never index past the stored list.
			if (regType==ExperimentData.FIT_NONE)
			 return xVals.size()/resampFactor;
			else
			{ return REGRESSION_MAX; }
		}

		@Override
		public Number getX(int index) {
			return getT(index*resampFactor);
		}

		@Override
		public Number getY(int index) {
			// The stored index is index*resampFactor; its value is then mapped to 0..1 through
			// normVal.
			return normVal(rawY(index*resampFactor));
		}
}
