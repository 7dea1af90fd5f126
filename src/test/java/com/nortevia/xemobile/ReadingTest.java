/*
 * Opens a secure mail with the right PIN before each test. It then drives the WebView's clients
 * directly, covering link and PDF handling, the back button, the geolocation prompt, inline video
 * and pausing.
 */
package com.nortevia.xemobile;

import static com.nortevia.xemobile.SecureMailTest.PIN;
import static com.nortevia.xemobile.SecureMailTest.alert;
import static com.nortevia.xemobile.SecureMailTest.enter;
import static com.nortevia.xemobile.SecureMailTest.idle;
import static com.nortevia.xemobile.SecureMailTest.mail;
import static com.nortevia.xemobile.SecureMailTest.open;
import static com.nortevia.xemobile.SecureMailTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** Reading an opened mail in the WebView. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

	private MainActivity activity;
	private WebView webview;

	@Before
	public void openTheMail() throws Exception {
		// The mail has no extra inputs. After the PIN, one second of idling makes the WebView
		// layer visible, as SecureMailTest shows.
		activity = open(mail(""));
		enter(PIN);
		idle(1);
		webview = (WebView) activity.findViewById(R.id.webview);
	}

	@Test
	public void linksLoadHereAndPdfsGoOutAndBackGoesBack() {
		WebViewClient client = shadowOf(webview).getWebViewClient();
		View back = activity.findViewById(R.id.btn_back);
		// Returning true means the client handled the URL itself, and it handled it by loading the
		// URL into the same WebView.
		assertTrue(client.shouldOverrideUrlLoading(webview, "https://example.org/next.html"));
		assertEquals("https://example.org/next.html", shadowOf(webview).getLastLoadedUrl());
		// The back button follows canGoBack each time a page finishes. It stays hidden with no
		// history and shows once the shadow reports some.
		client.onPageFinished(webview, "https://example.org/next.html");
		assertEquals(View.GONE, back.getVisibility());
		shadowOf(webview).setCanGoBack(true);
		client.onPageFinished(webview, "https://example.org/next.html");
		assertEquals(View.VISIBLE, back.getVisibility());
		// The back button calls goBack on the WebView exactly once.
		back.performClick();
		assertEquals(1, shadowOf(webview).getGoBackInvocations());

		// A .pdf link is also claimed by the client, but it is passed to the system as an
		// ACTION_VIEW intent and not loaded.
		assertTrue(client.shouldOverrideUrlLoading(webview, "https://example.org/a.pdf"));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals(Uri.parse("https://example.org/a.pdf"), next.getData());
	}

	@Test
	public void theGeolocationPromptAnswersWithTheUsersChoice() {
		WebChromeClient chrome = shadowOf(webview).getWebChromeClient();
		List<Boolean> answers = new ArrayList<>();
		// The callback records only the allow flag, so the list shows what each answer passed
		// back.
		chrome.onGeolocationPermissionsShowPrompt("https://maps.example.org", (origin, allow, retain) -> answers.add(allow));
		assertEquals("https://maps.example.org would like to use your location.", alert());
		// Positive passes allow=true and negative passes allow=false, giving [true, false] in
		// order.
		press(AlertDialog.BUTTON_POSITIVE);
		chrome.onGeolocationPermissionsShowPrompt("https://maps.example.org", (origin, allow, retain) -> answers.add(allow));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(List.of(true, false), answers);
	}

	@Test
	public void inlineVideoPlaysInTheMailAndPausingPausesTheWebView() {
		FrameLayout frame = new FrameLayout(activity);
		VideoView video = new VideoView(activity);
		frame.addView(video);
		video.setFocusable(true);
		video.requestFocus();
		// The frame stands in for the WebView's custom video view. The activity moves the focused
		// VideoView into the mail layout and starts playback.
		shadowOf(webview).getWebChromeClient().onShowCustomView(frame, () -> { });
		assertSame(activity.findViewById(R.id.rlay_webview), video.getParent());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		assertFalse(shadowOf(webview).wasOnPauseCalled());
		// Pausing the activity must also pause the WebView.
		activity.onPause();
		assertTrue(shadowOf(webview).wasOnPauseCalled());
	}
}
