/*
 * Loads the native crypto libraries and exposes their entry points; initializeLibrary must run
 * before any native method is used.
 */
package com.nortevia.xemobile;

public class XEMobileJNI {

	private native void initializeObject( String strPath );
		
	public native int checkPwd( byte[] header, byte[] pwd );
	public native byte[] getPwdMessage( byte[] header );	
	
	public native int isExistXEMVersion( byte[] header );
	public native byte[] parseData( byte[] header, byte[] body, byte[] pwd, byte[] imgPath, int charset );
	
	public void initializeLibrary( String path ) {
		
		// path is joined with no separator, so it must end in one: "/data/lib/" becomes
		// "/data/lib/libXecureCrypto.so".
		String strPath = path + "libXecureCrypto.so";
		try {
			System.loadLibrary("XecureCrypto");
			System.loadLibrary("XEMAndroid");	
			System.out.println("load success!!" );
		}catch( Exception e ) {
			System.out.println("load failed!!" + e.getMessage() );
		}
		initializeObject( strPath );		
	}
}
