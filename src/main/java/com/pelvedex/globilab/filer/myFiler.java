package com.pelvedex.globilab.filer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.pelvedex.datahub.GlobiLab;
import com.pelvedex.globilab.dialogs.MyListFrag;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists experiment and activity files from the app assets or from DCIM/Globilab/User, and turns a
 * picked or captured image into a 100x100 bitmap.
 */
public class myFiler {

	private Context ac;
    private final String mainDir="Globilab";
    private final String savedExp="User";
    private String assetFolder=null;
    /**
     * Shared by both listing methods and set on each call, so the extension used for filtering is
     * whichever the last call assigned.
     */
    private String ext=null;


    public myFiler(Context context) {
    	ac=context;
    }

    // Return a list of experiment/activity files in Assets (type ACTIVITIES/EXPERIMENTS_GLOBI), or saved experiments on SD card (type EXPERIMENTS_USER)
    // If fullName is true then return the name with extension (full path for saved experiments), else return name without extension
    public String[] getFileList(int type, boolean fullName)
    {
    	// Only type EXPERIMENTS_USER reads the user directory. Any other value goes to the asset listing.
    	if(type==MyListFrag.EXPERIMENTS_USER)
    		return(getFileListUser(fullName));
    		
    	else
    		return(getFileListAssets(type, fullName));
    }
    
    
    // Are any saved experiments exist
    public boolean userExpExist()
    {
    	String []expList=getFileListUser(false);
    	return(expList!=null && expList.length>0);
    }
    
    public String[] getFileListUser(boolean fullName)
    {
        ext=".xml";

        String[] options = null;
        File directory=null;
        // Passing true never creates directories. An absent directory gives null here.
        directory = getUserFilesDir(true);
        
        if(directory!=null)
        {
           	ArrayList<String> mArr = new ArrayList<String>();
           	File[] files = directory.listFiles();

           	String thisName,thisAbsName;
            for (File file : files) if (file.isFile())
            {
                thisName=file.getName();
                thisAbsName=file.getAbsolutePath();
                // A match means the name contains the extension anywhere. The suffix is then cut
                // by length, so "Run1.xml" becomes "Run1".
                if (thisName.contains(ext))
                {
                    if(fullName)
                        mArr.add(thisAbsName);
                    else
                        mArr.add(thisName.substring(0, thisName.length()-ext.length()));
                }
            }
    	                	
           	
       		options=mArr.toArray(new String[mArr.size()]);
       		mArr.clear();
        }
        // Null when the user directory is unavailable. An empty array when it exists but holds no
        // matching file.
        return(options);
    }

    public String[] getFileListAssets(int type, boolean fullName)
    {
    	// Assign an asset folder and a filetype extension to look for according to the type.
        switch(type)
        {
            // Any other type leaves assetFolder and ext as the previous call set them (null on the
            // first call).
            case MyListFrag.ACTIVITIES: assetFolder ="activities"; ext=".pdf"; break;
            case MyListFrag.EXPERIMENTS_GLOBI: assetFolder ="experiments"; ext=".xml"; break;
        }
    	        
        String[] options = null;
        try {
           	options = ac.getAssets().list(assetFolder); // Try to find the exp/act files
           	
           	ArrayList<String> mArr = new ArrayList<String>();
        	for (int i = 0; i < options.length; i++) {    
        		if (options[i].contains(ext))
                {
                    if(fullName)
                        mArr.add(options[i]);
                    else
                        mArr.add(options[i].substring(0, options[i].length()-ext.length()));
                }
	           }
        		options=mArr.toArray(new String[mArr.size()]);
        		mArr.clear();
        } catch (IOException e) {
           e.printStackTrace();
        }
        
        // Null if the asset listing throws.
        return(options);
    }
    
    // Return the name of a file from a list according to type and index
    public String getFilename(int type, int index, boolean fullName)
    {
    	// The index refers to the list in the order getFileList returns it for the same type.
    	// fullName only changes the form of each entry.
    	String[]fileList= getFileList(type, fullName);
    	return(fileList[index]);
    }
    
    
    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return(Environment.MEDIA_MOUNTED.equals(state));
    }
    
    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    public boolean isGlobilabDirExist(boolean useExternal)
    {
        boolean exists = false;
        // With useExternal, storage must be mounted writable. Without it, the state check is
        // skipped.
        if (!useExternal || (isExternalStorageReadable() && isExternalStorageWritable()))
        {
                File mainDirFile = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM), mainDir);
            // The directory is created only when useExternal is false. With true, a missing
            // directory gives false.
            if(mainDirFile.isDirectory() || (!useExternal && mainDirFile.mkdir()))
                exists = true;
        }
        return(exists);
    }

    public File getUserFilesDir(boolean useExternal)
    {
        File userDirFile = null;
        if (isGlobilabDirExist(useExternal))
        {
            userDirFile = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM), mainDir+"/"+savedExp);
            // Same rule for the User subdirectory: create it only when useExternal is false,
            // otherwise report null.
            if (!userDirFile.isDirectory())
                if (useExternal)
                    userDirFile = null;
                else
                if (!userDirFile.mkdir())
                    userDirFile = null;
        }
        return(userDirFile);
    }

    public File getTempCSVFile()
    {
        // DCIM/Globilab/expdata.csv. The file is neither created nor checked here.
        return(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), mainDir+"/"+"expdata.csv"));
    }

    // Convert an image from file or Intent into a square, center-cropped 100x100 Bitmap
	public Bitmap getBitmapFromResult(int requestCode,Intent data, Context context)
	{
		int BITMAPSIZE=100;
		Bitmap bm=null;
		
		switch (requestCode){
		// These two codes share the URI path. The REQUEST_CAMERA codes below read temp.jpg from the
		// external storage root instead.
		case GlobiLab.SELECT_FILE_LINE: // Action_pick
		case GlobiLab.SELECT_FILE_BAR: // Action_pick
			Uri imageUri=data.getData();    	
			try {
				bm = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
				int widthTemp=bm.getWidth();
	      		int heightTemp=bm.getHeight();
	      		// Crop the longer side around the centre. A 300x400 image starts at
	      		// y=(400-300)/2=50 and keeps 300x300. Square images take the else branch with
	      		// offset 0.
	      		if(heightTemp>widthTemp)
	      			bm=Bitmap.createBitmap(bm, 0, (heightTemp-widthTemp)/2, widthTemp, widthTemp); //centercrop
	      		else
	      			bm=Bitmap.createBitmap(bm, (widthTemp-heightTemp)/2, 0, heightTemp, heightTemp); //centercrop
				bm=Bitmap.createScaledBitmap(bm,BITMAPSIZE,BITMAPSIZE, true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case GlobiLab.REQUEST_CAMERA_LINE: // Action_take
		case GlobiLab.REQUEST_CAMERA_BAR: // Action_take
            // If no temp.jpg is found, f stays the directory itself. Decoding it yields no bitmap,
            // and the catch below returns null.
            File f = new File(Environment.getExternalStorageDirectory().toString());
            for (File temp : f.listFiles()) {
                if (temp.getName().equals("temp.jpg")) {
                    f = temp;
                    break;
                }
            }
            
            try {
                BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
                
                bm = BitmapFactory.decodeFile(f.getAbsolutePath(),
                        btmapOptions);
        		int widthTemp=bm.getWidth();
        		int heightTemp=bm.getHeight();
        		if(heightTemp>widthTemp)
        			bm=Bitmap.createBitmap(bm, 0, (heightTemp-widthTemp)/2, widthTemp, widthTemp); //centercrop
        		else
        			bm=Bitmap.createBitmap(bm, (widthTemp-heightTemp)/2, 0, heightTemp, heightTemp); //centercrop
        		bm=Bitmap.createScaledBitmap(bm,BITMAPSIZE,BITMAPSIZE, true);
        		
            } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in this branch, including a missing or undecodable file, returns
                    // null.
                    bm=null;
            }
			break; 
			
		// Unknown request codes return null without touching data.
		default: return null;
		}//switch (requestCode)
		return(bm);
}

	}
