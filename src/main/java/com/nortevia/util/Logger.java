package com.nortevia.util;

import android.util.Log;

/**
 * 개발 및 디버깅에 필요한 로그를 생성하기 위한 클래스.
 * @see android.util.Log
 */

public class Logger {
	
	/**
	 * The value of this variable is <b>true</b>.<br>
	 * 이 값이 <b>true</b>이면 Log를 보여주고, <b>false</b>이면 Log를 보여주지 않는다.
	 */
	public static final boolean SHOW_LOG = true;
		
	/**
	 * Logcat에 Debug 레벨 로그를 출력한다.
	 * @param tag Logcat에 표시될 tag.
	 * @param msg Logcat에 출력될 내용.
	 * @see android.util.Log#d(String, String)
	 */
	public static void d(String tag, String msg) {
		// Null tags or messages are silently dropped rather than passed to Log, which would reject
		// them.
		if (SHOW_LOG) {
			if (tag != null && msg != null) {
				Log.d(tag, msg);
			}
		}
	}
	
	/**
	 * Logcat에 Error 레벨 로그를 출력한다.
	 * @param tag Logcat에 표시될 tag.
	 * @param msg Logcat에 출력될 내용.
	 * @see android.util.Log#e(String, String)
	 */
	public static void e(String tag, String msg) {
		if (SHOW_LOG) {
			if (tag != null && msg != null) {
				Log.e(tag, msg);
			}
		}
	}

	/**
	 * Logcat에 Verbose 레벨 로그를 출력한다.
	 * @param tag Logcat에 표시될 tag.
	 * @param msg Logcat에 출력될 내용.
	 * @see android.util.Log#v(String, String)
	 */
	public static void v(String tag, String msg) {
		if (SHOW_LOG) {
			if (tag != null && msg != null) {
				Log.v(tag, msg);
			}
		}
	}
	
	/**
	 * Logcat에 Information 레벨 로그를 출력한다.
	 * @param tag Logcat에 표시될 tag.
	 * @param msg Logcat에 출력될 내용.
	 * @see android.util.Log#i(String, String)
	 */
	public static void i(String tag, String msg) {
		if (SHOW_LOG) {
			if (tag != null && msg != null) {
				Log.i(tag, msg);
			}
		}
	}
	
	/**
	 * Logcat에 Warning 레벨 로그를 출력한다.
	 * @param tag Logcat에 표시될 tag.
	 * @param msg Logcat에 출력될 내용.
	 * @see android.util.Log#w(String, String)
	 */
	public static void w(String tag, String msg) {
		if (SHOW_LOG) {
			if (tag != null && msg != null) {
				Log.w(tag, msg);
			}
		}
	}
}
