/*
 * Watches connectivity changes and, when none of Wi-Fi, mobile or WiMAX is connected, sends the
 * app-wide Define.NETWORK_DISCONNECTED broadcast; reconnection is only logged. isAvailableNetwork
 * is static and can also be called on its own.
 */
package com.nortevia.xemobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nortevia.util.Define;
import com.nortevia.util.Logger;

public class XEBroadcastReceiver extends BroadcastReceiver {

	public static final String TAG = "XEBroadcastReceiver";
	/**
	 * The non-negative values match the ConnectivityManager network type ids for mobile, Wi-Fi and
	 * WiMAX.
	 */
	public static final int NETWORK_NONE = -1;
	public static final int NETWORK_3G = 0;
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_WIMAX = 6;

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction(); 

		if ( action == null )
			return ;

		if ( action.equals( ConnectivityManager.CONNECTIVITY_ACTION ) ) {
			if (isAvailableNetwork(ctx)) {
				Logger.d(TAG, "######################  network connected ");		
			} else {				
				Logger.d(TAG, "######################  network disconnected ");				
				ctx.sendBroadcast(new Intent(Define.NETWORK_DISCONNECTED));
			}
		}
	}

	public static boolean isAvailableNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo infoMobile = cm.getNetworkInfo( NETWORK_3G );
		NetworkInfo infoWifi = cm.getNetworkInfo( NETWORK_WIFI );
        NetworkInfo infoWimax = cm.getNetworkInfo(NETWORK_WIMAX);

		// Types are checked in the order Wi-Fi, mobile, WiMAX, and the method returns true at the
		// first one in the CONNECTED state. Wi-Fi must also report isAvailable, while the others
		// need only the state. A null NetworkInfo, for a type the device lacks, is skipped.
		if (infoWifi != null && infoWifi.isAvailable()) {
			if (infoWifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
				return true;
			}
		}
		
		if (infoMobile != null) {
			if (infoMobile.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
				return true;
			}
		}

        if (infoWimax != null) {
            if (infoWimax.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {

                return true;
            }
        }

		return false;
	}
}
