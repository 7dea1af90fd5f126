/*
 * Persists whether the terms and conditions were accepted, as one boolean in an app-private
 * SharedPreferences file. The terms methods go through setBoolean/getBoolean, which fix the file
 * name and pass on to readBoolean/writeBoolean. Those open the preferences on each call, and
 * nothing is cached in memory, so every read sees the last committed write.
 */
package com.nortevia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 공통 과제(xemobile, xecure2way)에서 공통으로 사용 되는 정보를 가지고 있는 객체
 */
public class CommonAppInfo {
	
	public static CommonAppInfo INSTANCE = null;
	
	public static final String DATA_FILE_NAME = "com.nortevia.xemobile.spu.data";
	public final String XEM_KEY_ID = "xem_key_data";
	public final boolean DEFAULT_TERMS_STATE = false;
	
	public CommonAppInfo() {  	
    }
    
    /**
     * 클래스의 singleton 인스턴스를 리턴한다.
     * @return 인스턴스
     */
    public static CommonAppInfo getInstance() {
    	
    	// The instance is created on the first call and returned unchanged on every later call.
    	if(INSTANCE == null) {
    		INSTANCE = new CommonAppInfo();
    	}
        
        return INSTANCE;
    }

    public void  saveTermsConditionsState(Context context, boolean state){
    	setBoolean(context, XEM_KEY_ID, state);
    }

    /**
     * Returns false (DEFAULT_TERMS_STATE) until saveTermsConditionsState has written a value to the
     * preferences file.
     */
    public boolean getValueOfTermsConditionsState(Context context){
    	return getBoolean(context, XEM_KEY_ID, DEFAULT_TERMS_STATE);
    }
    
	public void setBoolean(Context context, String key, boolean value) {
		writeBoolean(context, DATA_FILE_NAME, key, value);
	}

	public boolean getBoolean(Context context, String key, boolean defaultValue) {
		return readBoolean(context, DATA_FILE_NAME, key, defaultValue);
	}
	
	protected boolean readBoolean(Context context, String fileName, String key, boolean defaultValue) {
		return getSharedPreferences(context, fileName).getBoolean(key, defaultValue);
	}
	
	protected void  writeBoolean(Context context, String fileName, String key, boolean value){
		SharedPreferences.Editor editor = getSharedPreferences(context, fileName).edit();
		editor.putBoolean(key, value);
		// commit writes synchronously before returning, so a getValueOfTermsConditionsState call
		// right after this already sees the new value.
		editor.commit();
	}

	private SharedPreferences getSharedPreferences(Context context, String fileName){
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}
}
