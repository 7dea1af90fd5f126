package com.nortevia.util;

import android.os.Environment;

import java.io.File;

public  class RootCheck {
	
	/**
	 * Every path in RootFilesPath is prefixed with the external storage directory, so the checks
	 * look under that directory and not at the absolute system paths.
	 */
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory()+"";
	
	public static final String ROOTING_PATH_1 = "/system/bin/su";
	public static final String ROOTING_PATH_2 = "/system/xbin/su";
	public static final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
	public static final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";


    public  String[] RootFilesPath =
            {
                    ROOT_PATH + ROOTING_PATH_1,
                    ROOT_PATH + ROOTING_PATH_2,
                    ROOT_PATH + ROOTING_PATH_3,
                    ROOT_PATH + ROOTING_PATH_4
            };
    
	/**
	 * Trying to exec "su" comes first. Any exception means not rooted, and only then are the
	 * marker files checked.
	 */
	public  boolean isRooting(){
		boolean isRooting = false;

		if(isRooting == false) {
			try {
				Runtime.getRuntime().exec("su");
				isRooting = true;
			} catch (Exception e) {
			}
		}

		if(isRooting == false){
			isRooting = checkRootingFiles(createFiles(RootFilesPath));
		}

		return isRooting;
	}
	
    private File[] createFiles(String[] paths) {
        File[] files = new File[paths.length];

        for( int i=0; i<paths.length; i++ ) {
            files[i] = new File(paths[i]);
        }

        return files;
    }  	

	
    private boolean checkRootingFiles(File ...files) {
        boolean rooted = false;

        for( File file : files ) {
            // A directory at a listed path does not count; only a regular file marks the device as
            // rooted.
            if( file != null && (file.exists() && file.isFile())) {	
                rooted = true;
                break;
            }
        }  

        return rooted;
    }
}
