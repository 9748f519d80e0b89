/*
 * Reads and writes experiment XML for the app. readExp opens a document from the assets or from a
 * file path through openFile, loads the root attributes into the public fields, returns a
 * sensor-by-sample float matrix and rebuilds markers as Bundles. saveExp does the reverse from an
 * ExperimentData plus the markers and images fields: it builds the whole XML in memory and writes
 * each marker image as its own JPEG beside it. Before saveExp runs, markers must be set, and
 * images must hold one Bitmap for each marker whose hasImage is true, with line markers' images
 * first and bar markers' images after.
 */
package com.pelvedex.globilab.filer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;

import com.pelvedex.datahub.GlobiLab;
import com.pelvedex.globilab.data.ExperimentData;
import com.pelvedex.globilab.data.OneSensorExpData;
import com.pelvedex.globilab.dialogs.MyListFrag;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class myXML {

	/**
	 * Used only to reach the assets in openFile.
	 */
	private Context ac;
	
	// Data variables
	public int nSens,nSensNet,activeSens;
	public int nSamp;	
	/**
	 * dt comes from the root Rate attribute, and t0 from the first T element only.
	 */
	public float t0,dt; // Rate
	public int viewType;
	public ArrayList <Bundle> markers;

	/**
	 * Read in order by MarkerBundleToXML, one entry for each marker that has an image.
	 */
	public ArrayList <Bitmap> images; // Marker images, used when saving
	/**
	 * Reset to 0 for each save. The file suffix and the imageIndex attribute are counter+1, so the
	 * first image becomes prefix plus "1.jpeg".
	 */
	private int imageCounter=0; // Marker image index, used when saving
	/**
	 * Holds IDs only for sensors with raw samples, in document order.
	 */
	public ArrayList <Integer> sensID;
	
	public myXML(Context context){
		ac=context;
	}
	
	/**
	 * Returns the parsed Document, or null when the stream can't be opened or the parse fails. A
	 * stream that was opened is closed in either case.
	 */
	private Document openFile(String fname,int fileType)
	{
		boolean ok=true;
		InputStream inputStream = null;
		Document doc=null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		
		// Do not resolve DOCTYPE declarations or external entities
		try {
			// This feature rejects any document that carries a DOCTYPE. If the parser doesn't know
			// the feature, the exception is swallowed and only the entity setting below applies.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Feature not supported by this parser
		}
		dbf.setExpandEntityReferences(false);
		
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		// Read file
		try {
			// fileType EXPERIMENTS_GLOBI is a path inside the assets. Anything else is a file system path.
			if(fileType==MyListFrag.EXPERIMENTS_GLOBI) // Read assets exp
				inputStream = ac.getResources().getAssets().open(fname);
			else  // Read saved exp
			{
				// fname is used as given, so for saved experiments it must be a full path, such as
				// the absolute paths myFiler.getFileListUser returns when fullName is true.
				File expfile=new File(fname);
				
				 try {
					 inputStream = new BufferedInputStream(new FileInputStream(expfile));
				      } catch (Exception e) {
				        // A failure here only clears ok, so the parse is skipped and null is
				        // returned with no log line.
				        ok=false;
				      }
			}			
		} 
		catch (IOException e) {
			e.printStackTrace();
			Log.d("FilerLog","xml open failed");
			ok=false;
		}
		
		// Parsing runs only when a stream was obtained.
		if(ok)
		{
			Log.d("FilerLog","xml open OK");
			try {
				InputSource is=new InputSource(inputStream);
				doc = db.parse(is);
			} catch (SAXException e) {
				e.printStackTrace();
				Log.d("FilerLog",String.format("(1) xml parse failed (SAX)"));
				ok=false;
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("FilerLog","xml parse failed (IO)");
				ok=false;
			}
			if(ok)
				Log.d("FilerLog","xml parse OK");
		}
		
		// Close runs whether or not parsing succeeded.
		if(inputStream!=null)
		{
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("FilerLog","xml close failed (IO)");
			}
		}
		return(doc);
	}

	/**
	 * For asset experiments, expName is a bare file name with its extension, and the experiments
	 * folder is prefixed below. Returns null if the file can't be parsed or the V elements run
	 * out. The public fields and markers are overwritten along the way.
	 */
	public float[][] readExp(String expName, int fileType) {
		
		// Create a Document object from a file, that we can query.
		if(fileType==MyListFrag.EXPERIMENTS_GLOBI) // Read assets exp
			expName=String.format("experiments/%s",expName);
		
		Document doc = openFile(expName,fileType);
		// exit if unable to open/parse file
		if(doc==null)
			return(null);
		
		// Put the xml object into a model -----------		
		Element root=doc.getDocumentElement();
		// Read basic exp info
		dt=Float.parseFloat(root.getAttribute("Rate"));	
		// Attributes must be present and numeric; an empty value makes parseInt throw
		// NumberFormatException.
		nSamp=Integer.parseInt(root.getAttribute("numSamples"));
		nSens=Integer.parseInt(root.getAttribute("numSensors"));
		nSensNet=nSens;
		activeSens=Integer.parseInt(root.getAttribute("activeSens"));
		
		String view=root.getAttribute("view");
		// Case-insensitive. "Bar" gives VIEW_BAR, "Map" gives VIEW_MAP, and anything else, including
		// empty, gives VIEW_LINE.
		viewType=GlobiLab.VIEW_LINE;
		// An exact match ignoring case is needed: compareToIgnoreCase returns 0 only for equal
		// strings.
		if(view.compareToIgnoreCase("Bar")==0)
			viewType=GlobiLab.VIEW_BAR;
		else if(view.compareToIgnoreCase("Map")==0)
			viewType=GlobiLab.VIEW_MAP;
		
		Log.d("FilerLog",String.format("Rate=%f nSens=%d nSamp=%d",dt,nSens, nSamp));
		
		// Read times
		NodeList items = root.getElementsByTagName("T");
		Element elem=(Element)items.item(0);
		t0=Float.parseFloat(elem.getAttribute("t"));
						
		// Read sensors
		items = root.getElementsByTagName("Sensor");
		sensID=new ArrayList<Integer>();
		// Walks the first nSens Sensor elements. An empty isRegression counts as a raw sensor.
		// Example: with 3 sensors where the second is a regression, nSensNet ends at 2 and sensID
		// holds the first and third IDs.
		for(int i=0;i<nSens;i++)
		{
			elem=(Element)items.item(i);
			
			String isReg=elem.getAttribute("isRegression");
			if(isReg.length()>0 && Integer.parseInt(isReg)==1)
				nSensNet--;
			else
			{
				sensID.add(Integer.parseInt(elem.getAttribute("SensorID")));
				Log.d("FilerLog",String.format("Sensor %d=%d",i,sensID.get(sensID.size()-1)));
			}
		}
		
		// Read samples
		float [][] data = new float[nSens][nSamp];
		// Regression sensors write no V elements, so the list holds only raw sensors' samples,
		// sensor after sensor.
		items = root.getElementsByTagName("V");
		for(int j=0;j<nSamp;j++)
			for(int i=0;i<nSensNet;i++)
			{
				// Sensor i's j-th sample sits at index j+i*nSamp. For example, with nSamp=4, i=1
				// and j=2 read item 6. Rows nSensNet to nSens-1 of data stay zero.
				elem=(Element)items.item(j+i*nSamp);
				// Fewer than nSensNet*nSamp V elements aborts the read. markers then still holds
				// the previous read's list.
				if(elem==null)
					return(null);
				data[i][j]=Float.parseFloat(elem.getAttribute("v"));
			}
		
		// Read markers/annotations
		markers=new ArrayList<Bundle>();		
		// Line Markers ----------
		items = root.getElementsByTagName("LineMarker");
		// Line markers are all added before bar markers, which matches the image order saveExp
		// expects.
		for(int i=0;i<items.getLength();i++)
			markers.add(MarkerItem2Bundle((Element)items.item(i),true, expName));
		
		// Bar Markers
		items = root.getElementsByTagName("BarMarker");
		for(int i=0;i<items.getLength();i++)
			markers.add(MarkerItem2Bundle((Element)items.item(i),false, expName));
			
		return(data);		
	}
	
	/**
	 * Maps one marker element to a Bundle. iSens is read only for line markers, and the marker
	 * type is stored under key "type".
	 */
	private Bundle MarkerItem2Bundle(Element elem, boolean isLine, String fileName)
	{
		Bundle b=new Bundle();
		b.putBoolean("isLine", isLine);		
		b.putInt("type", Integer.parseInt(elem.getAttribute("markerType")));
		if(isLine)
			b.putInt("iSens", Integer.parseInt(elem.getAttribute("iSens")));
		b.putFloat("X", Float.parseFloat(elem.getAttribute("X")));
		b.putFloat("Y", Float.parseFloat(elem.getAttribute("Y")));		
		// The sign flip here is undone by the negation at save time, so the offsets keep their XML
		// values.
		b.putFloat("xOffset", -Float.parseFloat(elem.getAttribute("xOffset"))); // Offset sign is flipped relative to the XML
		b.putFloat("yOffset", -Float.parseFloat(elem.getAttribute("yOffset")));
		b.putString("text",elem.getAttribute("Text"));
		String imgIndex=elem.getAttribute("imageIndex");
		// Builds the image path by dropping the last 4 characters (".xml") from fileName. For
		// example, "experiments/a.xml" with index 2 gives "experiments/a.2.jpeg".
		if(imgIndex.length()>0)
			b.putString("imageFile",String.format("%s.%s.jpeg",fileName.substring(0,fileName.length()-4),imgIndex)); // imageFile=expName.imageIndex.jpeg
		
		return(b);
	}
	
	/**
	 * Writes img as a quality-100 JPEG to fileName plus the index plus ".jpeg". For example,
	 * prefix "/d/run." with index 1 gives "/d/run.1.jpeg". Failures are only printed.
	 */
	private void createImageFile(Bitmap img, String fileName, int fileIndex)
	{
		fileName+=String.format("%d",fileIndex)+".jpeg";
		File file=new File(fileName);
		try{
            file.createNewFile();
            //write the bytes in file
            FileOutputStream os = new FileOutputStream(file);
            img.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            os.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Writes one marker element. It reads keys markerType, iSens, hasImage and text. A missing int
	 * key gives 0, so bar markers are written with iSens 0.
	 */
	private void MarkerBundleToXML(Bundle b, XmlSerializer ser, String rootName, String imgFilePrefix)
	{
		try {
			ser.startTag(null, rootName);	
			
			ser.attribute(null,"markerType",String.format("%d",b.getInt("markerType")));
			ser.attribute(null,"iSens",String.format("%d",b.getInt("iSens")));
			ser.attribute(null,"xOffset", String.format(Locale.US,"%f",-b.getFloat("xOffset"))); // Offset sign is flipped in the XML
			ser.attribute(null,"yOffset",String.format(Locale.US,"%f",-b.getFloat("yOffset")));					
			ser.attribute(null,"X",String.format(Locale.US,"%f",b.getFloat("X")));
			ser.attribute(null,"Y",String.format(Locale.US,"%f",b.getFloat("Y")));
			ser.attribute(null,"Text",b.getString("text"));
			
			if(b.getBoolean("hasImage"))
			{
				// The index written here is the one MarkerItem2Bundle turns back into an image
				// file name.
				ser.attribute(null,"imageIndex",String.format("%d",imageCounter+1));
				createImageFile(images.get(imageCounter),imgFilePrefix,imageCounter+1);
				imageCounter++;
			}
				
			ser.endTag(null, rootName);						
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Writes saveDir/name.xml and, for image markers, saveDir/name.N.jpeg. saveDir must already
	 * exist and markers must be non-null. Failures are logged and not returned to the caller.
	 */
	public void saveExp(File saveDir, String name, ExperimentData expData, Bundle exportBundle) {
		
		Log.d("FilerLog",String.format("In myXML save. name=%s ",name));
		
		String fileName=name+".xml";
		// Gives image files the same base name as the XML, followed by their index.
		String imgFilePrefix=saveDir.getAbsolutePath() + "/" + name + ".";
		  
		String rootName = "ExpDataRoot";
		String rootTimes = "Times";
		String rootTime="T";
		String rootSensor="Sensor";
		String rootSamples="Samples";
		String rootSample="V";    
		String rootLineMarkers="LineMarkers";
		String rootBarMarkers="BarMarkers";
		String rootLineMarker="LineMarker";
		String rootBarMarker="BarMarker";

		
		try {
			File file=new File(saveDir,fileName);
			
			XmlSerializer xmlSerializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
	        xmlSerializer.setOutput(writer);
	        // Start Document
	        xmlSerializer.startDocument("UTF-8", true);
	        // Root Element
	        xmlSerializer.startTag(null, rootName);
	        // Set experiment attributes. Numbers take decimal points, whatever the device's locale,
	        // as readExp parses them.
	        xmlSerializer.attribute(null, "Rate",String.format(Locale.US,"%f",(float)expData.getDt()));
	        xmlSerializer.attribute(null, "numSamples",String.format("%d",expData.nSamp()));
	        xmlSerializer.attribute(null, "numSensors", String.format("%d",expData.nSens));
	        // readExp maps this value to a view type, with Bar and Map matched ignoring case.
	        xmlSerializer.attribute(null, "view", exportBundle.getString("view"));
	        xmlSerializer.attribute(null, "activeSens", String.format("%d",exportBundle.getInt("activeSens")));

            //---- Times----
            xmlSerializer.startTag(null, rootTimes);
            // Add Times values
            for(int i = 0; i< expData.nSamp(); i++){
                xmlSerializer.startTag(null, rootTime);
                // One T is written per sample, though readExp keeps only the first.
                xmlSerializer.attribute(null, "t", String.format(Locale.US,"%f", (float)expData.getT(i)));
                xmlSerializer.endTag(null, rootTime);
            }
            xmlSerializer.endTag(null, rootTimes);

            //---- Sensors ----
            for(int i=0; i< expData.nSens;i++)
            {
                OneSensorExpData sensData = expData.getSensData(i);
                xmlSerializer.startTag(null, rootSensor);
                xmlSerializer.attribute(null, "DataIndex", String.format("%d", i));
                xmlSerializer.attribute(null, "Name", sensData.name);
                xmlSerializer.attribute(null, "SensorID", String.format("%d", sensData.sensID));
                // Only regType FIT_NONE writes raw samples. Others store just the fit coefficients and
                // range, which is why the reader's V index skips them.
                if (sensData.regType==ExperimentData.FIT_NONE)
                {
                    xmlSerializer.attribute(null, "isRegression", "0");
                    xmlSerializer.startTag(null, rootSamples);
                    // Add samples
                    for(int j=0; j<expData.nSamp(i);j++){
                        xmlSerializer.startTag(null, rootSample);
                        xmlSerializer.attribute(null, "v", String.format(Locale.US,"%f",(float)expData.getY(i,j)));
                        xmlSerializer.endTag(null, rootSample);
                    }
                    xmlSerializer.endTag(null, rootSamples);
                }
                else
                {
                    xmlSerializer.attribute(null, "isRegression", "1");
                    xmlSerializer.attribute(null, "regA", String.format(Locale.US,"%f",(float)sensData.regA));
                    xmlSerializer.attribute(null, "regB", String.format(Locale.US,"%f",(float)sensData.regB));
                    xmlSerializer.attribute(null, "regC", String.format(Locale.US,"%f",(float)sensData.regC));
                    xmlSerializer.attribute(null, "regFrom", String.format(Locale.US,"%f",(float)sensData.regX1));
                    xmlSerializer.attribute(null, "regTo", String.format(Locale.US,"%f",(float)sensData.regX2));
                }
                xmlSerializer.endTag(null, rootSensor);
            }
            // Line Markers ----------
            imageCounter=0;
            xmlSerializer.startTag(null, rootLineMarkers);
            // Add the line markers to the experiment 
            for(int i=0;i<markers.size();i++)
            {
                Bundle b=markers.get(i);
                if(b.getBoolean("isLine"))
                {
                    // Consumes the next entry of images when the marker has one.
                    MarkerBundleToXML(b,xmlSerializer,rootLineMarker,imgFilePrefix);
                }
            }
            xmlSerializer.endTag(null, rootLineMarkers);
            
            // Bar Markers ----------	
            xmlSerializer.startTag(null, rootBarMarkers);
            // Add the bar markers to the experiment 
            for(int i=0;i<markers.size();i++)
            {
                Bundle b=markers.get(i);
                if(!b.getBoolean("isLine"))
                {
                    // Bar marker images continue from where the line markers' images stopped in
                    // images.
                    MarkerBundleToXML(b,xmlSerializer,rootBarMarker,imgFilePrefix);
                }
            }
            xmlSerializer.endTag(null, rootBarMarkers);
            
            // End root
            xmlSerializer.endTag(null, rootName);
            xmlSerializer.endDocument();
            // Done creating XML file
            xmlSerializer.flush();
            // Dump the XML file to disk
            // The file is opened and truncated only now that the whole document is built, so an
            // exception while building leaves an earlier file as it was.
            FileOutputStream fileos = new FileOutputStream(file);
            fileos.write(writer.toString().getBytes());
            fileos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("FilerLog",String.format("FNFE"));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.d("FilerLog",String.format("IAE"));
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.d("FilerLog",String.format("ISE"));
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("FilerLog",String.format("IOE"));
        }
	}
}
