package com.nortevia.xemobile;

public class XEMobileJNI {

	private native void initializeObject( String strPath );
		
	public native int checkPwd( byte[] byteMessage, byte[] pwdHint );
	public native byte[] getPwdMessage( byte[] strHint );	
	
	public native int isExistXEMVersion( byte[] byteSSFUrl );
	public native byte[] parseData( byte[] byteData, byte[] byteRType, byte[] signData, byte[] sign, int nSignLen );
	
	/**
	 * path must end with a separator, because the file name is appended directly, e.g. "/lib/"
	 * gives "/lib/libXecureCrypto.so".
	 */
	public void initializeLibrary( String path ) {
		
		String strPath = path + "libXecureCrypto.so";
		try {
			// XecureCrypto is loaded before XEMAndroid. A failed load throws an Error, which this
			// catch of Exception does not stop.
			System.loadLibrary("XecureCrypto");
			System.loadLibrary("XEMAndroid");	
			System.out.println("load success!!" );
		}catch( Exception e ) {
			System.out.println("load failed!!" + e.getMessage() );
		}
		// Runs even when loading failed, and then the native call itself fails.
		initializeObject( strPath );		
	}
}
