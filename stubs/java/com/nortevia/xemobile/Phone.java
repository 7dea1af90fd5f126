/*
 * Stands in for the phone (the host's part and no more): starts MainActivity in Robolectric as a
 * launcher or a mail program would, types a PIN into the PIN dialog and presses OK, then prints
 * what the screen shows: the dialog's texts, the activity started next, the HTML in the WebView.
 *   no argument     a tap on the home screen (ACTION_MAIN)
 *   mail.html       a mail program opening that file (ACTION_VIEW, file URI)
 *   mail.html PIN   and that PIN typed into the PIN dialog, OK pressed
 * Run it with: mvn -q test-compile exec:exec -Dstart="mail.html PIN" (README).
 */
package com.nortevia.xemobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Phone {

	public static void main(String[] args) {
		System.setProperty("phone.args", String.join("\n", args));
		Result result = JUnitCore.runClasses(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		String[] args = System.getProperty("phone.args", "").split("\n");
		Intent intent = args[0].isEmpty() ? new Intent(Intent.ACTION_MAIN)
				: new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(args[0]).getAbsoluteFile()));
		Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		wait(1);
		if (args.length > 1) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.pwd)).setText(args[1]);
			dialog.findViewById(R.id.btnOk).performClick();
			wait(1);
		}
		show(activity);
	}

	private static void wait(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** prints the showing dialog, the activity's screen and the activity it started, which the phone starts in turn */
	private static void show(Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog:");
			print(dialog.getWindow().getDecorView());
		}
		System.out.println("screen of " + activity.getClass().getSimpleName() + ":");
		print(activity.getWindow().getDecorView());
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			System.out.println("started: " + next);
			// Only activities of this app are started in turn; an intent for another app or the
			// store is printed, not followed, unlike a phone, which would start it.
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
				try {
					Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					show(Robolectric.buildActivity(type, next).setup().get());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof WebView) {
			ShadowWebView web = shadowOf((WebView) view);
			ShadowWebView.LoadData page = web.getLastLoadData();
			if (page != null) {
				// base64 data is decoded, as the WebView does
				System.out.println("  WebView: " + ("base64".equals(page.encoding) ? new String(Base64.decode(page.data, Base64.DEFAULT)) : page.data));
			} else if (web.getLastLoadDataWithBaseURL() != null) {
				System.out.println("  WebView: " + web.getLastLoadDataWithBaseURL().data);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
