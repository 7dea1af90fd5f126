/*
 * Decides whether the device looks rooted. isRooting first tries to start an su process and counts
 * a successful start as rooted. Only if that throws does it check a fixed list of su binary and
 * superuser package paths for existence.
 */
package com.nortevia.util;

import android.os.Environment;

import java.io.File;

public  class RootCheck {
	
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory()+"";
	
	public static final String ROOTING_PATH_1 = "/system/bin/su";
	public static final String ROOTING_PATH_2 = "/system/xbin/su";
	public static final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
	public static final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";


    public  String[] RootFilesPath =
            {
                    ROOTING_PATH_1,
                    ROOTING_PATH_2,
                    ROOTING_PATH_3,
                    ROOTING_PATH_4
            };
    
	public  boolean isRooting(){
		boolean isRooting = false;

		if(isRooting == false) {
			try {
				// The started process is destroyed at once; only whether exec threw matters.
				Runtime.getRuntime().exec("su").destroy();
				isRooting = true;
			} catch (Exception e) {
			}
		}

		if(isRooting == false){
			isRooting = checkRootingFiles(createFiles(RootFilesPath));
		}

		return isRooting;
	}
	
    /**
     * Builds one File per path in the same order, so checkRootingFiles tests paths in
     * RootFilesPath order and stops at the first one that exists.
     */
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
            // A file or a directory at a listed path marks the device as rooted.
            if( file != null && file.exists()) {	
                rooted = true;
                break;
            }
        }  

        return rooted;
    }
}
