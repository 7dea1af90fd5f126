package com.nortevia.util;

/**
 * 전역 상수 클래스
 */

public class Define {
	public static final String NETWORK_DISCONNECTED = "com.nortevia.xecure2way.mobile.network.DISCONNECTED";
	
	/* 개발용 true, 배포용 false
	 */
	public static final boolean TEST_MODE = false;
	
	/**
	 * The name says seconds, but the value 2000 reads like milliseconds; callers must agree on the
	 * unit.
	 */
	public static final int SERVER_REQUEST_TIMEOUT_SECONDS = 2000;
}
