/*
 * Drives the launcher start of MainActivity, the terms dialog in front of HelpActivity, the quit
 * question on the terms, and the network-loss broadcast. Each test uses the shared helpers in
 * SecureMailTest to start activities, advance the main looper and read alerts.
 */
package com.nortevia.xemobile;

import static com.nortevia.xemobile.SecureMailTest.alert;
import static com.nortevia.xemobile.SecureMailTest.answerQuit;
import static com.nortevia.xemobile.SecureMailTest.idle;
import static com.nortevia.xemobile.SecureMailTest.press;
import static com.nortevia.xemobile.SecureMailTest.start;
import static com.nortevia.xemobile.SecureMailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.nortevia.util.CommonAppInfo;
import com.nortevia.util.Define;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The home-screen start, the terms of use, the help page, network loss. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Marks the shadow ConnectivityManager's mobile network as disconnected. The activity and the
	 * broadcast checks below read this state.
	 */
	static void disconnect() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void theHomeScreenStartsHelpAfterOneSecond() {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.logo).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
		// Nothing is started before the delay, so the splash logo and the loading view stay on
		// screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Advancing the main looper by one second runs the delayed start. It then launches
		// HelpActivity and finishes the home screen.
		idle(1);
		assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutANetworkTheHomeScreenSaysSo() {
		disconnect();
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		// With no network the home screen shows this alert instead of moving on, and its positive
		// button finishes the activity.
		assertEquals(text(R.string.error_network_disconnected), alert());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theTermsMustBeTickedBeforeHelpShows() {
		// setup() runs onCreate through onResume. The terms have not been accepted yet, so the
		// terms dialog is expected here instead of the help page.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		Dialog terms = ShadowDialog.getLatestDialog();
		assertTrue(terms instanceof DialogUserTerms && terms.isShowing());
		assertTrue(((TextView) terms.findViewById(R.id.textViewTerms)).getText().toString().startsWith("XEMobile 이용약관\n"));

		// Pressing OK while the box is unticked only shows a toast, and both the dialog and the
		// empty WebView stay as they were.
		terms.findViewById(R.id.okButton).performClick();
		assertEquals("동의하시면 체크를, 동의하지 않으시면 취소를 눌러주세요.", ShadowToast.getTextOfLatestToast());
		assertTrue(terms.isShowing());
		assertFalse(showsHelp(help));

		// Ticking the box and pressing OK closes the dialog. It also stores the accepted state and
		// calls acceptClick, which loads the help page.
		terms.findViewById(R.id.check_box).performClick();
		terms.findViewById(R.id.okButton).performClick();
		assertFalse(terms.isShowing());
		assertTrue(CommonAppInfo.getInstance().getValueOfTermsConditionsState(help));
		assertTrue(showsHelp(help));

		// A second HelpActivity shows no new dialog, since the latest dialog is still the first
		// one. The stored state takes it straight to the help page.
		help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertSame(terms, ShadowDialog.getLatestDialog());
		assertTrue(showsHelp(help));
	}

	private static boolean showsHelp(HelpActivity help) {
		// HelpActivity loads its page through loadDataWithBaseURL, so that is the call read here.
		// The result is null while nothing has been loaded.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
		return page != null && page.data.contains("<h2>XEMobile 도움말</h2>");
	}

	@Test
	public void backOnTheTermsAsksBeforeQuitting() {
		Robolectric.buildActivity(HelpActivity.class).setup();
		Dialog terms = ShadowDialog.getLatestDialog();
		// Back on the terms dialog brings up the quit question. Answering no keeps the terms
		// showing.
		terms.onBackPressed();
		answerQuit(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(terms.isShowing());
	}

	@Test
	public void losingTheNetworkIsBroadcast() {
		// While the network is still up, a connectivity change produces no disconnect broadcast.
		assertFalse(aConnectivityChangeBroadcastsDisconnected());
		disconnect();
		assertTrue(aConnectivityChangeBroadcastsDisconnected());
	}

	private static boolean aConnectivityChangeBroadcastsDisconnected() {
		Application app = RuntimeEnvironment.getApplication();
		// The app's own receiver reacts to CONNECTIVITY_ACTION. idle(0) runs any work it posts,
		// and the recorded broadcasts are then searched for the app's disconnect action.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Define.NETWORK_DISCONNECTED.equals(i.getAction()));
	}
}
