/*
 * Builds secure-mail pages the way a sender would, hands them to MainActivity as a file, a content
 * URI or a link in the app's scheme, and checks what the screen shows. A header carries a version,
 * the hex SHA-256 of the PIN and a hint. The body is the HTML encrypted with that hash as the AES
 * key, in Base64. The static helpers here are shared with HomeTest and ReadingTest.
 */
package com.nortevia.xemobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

/** A secure mail opened as a mail program, a link or the launcher hands it in. */
@RunWith(RobolectricTestRunner.class)
public class SecureMailTest {

	/**
	 * The same PIN gives both the header's hash and the body's key, so entering it is the only way
	 * to open mails built here.
	 */
	static final String PIN = "1234";
	static final String HINT = "생년월일 뒤 4자리";
	/**
	 * MAIL contains &, # and %, so the equality checks in shownMail fail if the page reaches the
	 * WebView without these being escaped.
	 */
	static final String MAIL = "<html><body><h1>보안메일 & 본문</h1><p>#1, 100%</p><a href=\"a.pdf\">첨부</a></body></html>";

	/**
	 * Returns 32 bytes, which serve as 64 hex digits in the header and as a 256-bit AES key for
	 * the body.
	 */
	static byte[] pinHash() throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(PIN.getBytes(UTF_8));
	}

	static String header(int version) throws Exception {
		// For example, header(1) is "XEM1:" followed by 64 hex digits, a colon and HINT. Version 2
		// is used below to get the not-supported alert.
		return "XEM" + version + ":" + HexFormat.of().formatHex(pinHash()) + ":" + HINT;
	}

	/** the body as `openssl enc -aes-256-cbc -a -A` makes it with the PIN (README) */
	static String body(String html) throws Exception {
		// The key is the PIN hash and the IV is a fixed 16-byte array. The output is Base64 on one
		// line, so it fits in an HTML attribute.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pinHash(), "AES"),
				new IvParameterSpec(new byte[16]));
		return Base64.getEncoder().encodeToString(cipher.doFinal(html.getBytes(UTF_8)));
	}

	static String page(String header, String body, String inputs) {
		// Header and body go unescaped into the PARAM values. Hex, Base64 and the hint contain no
		// quotes, so this works. The hidden charset input is "0", and the extra inputs go after
		// it.
		return "<html><body><object><PARAM name=\"smime_header\" value=\"" + header + "\"><PARAM name=\"smime_body\" value=\""
				+ body + "\"></object><input type=\"hidden\" id=\"smimecharset\" value=\"0\">" + inputs + "</body></html>";
	}

	static String mail(String inputs) throws Exception {
		return page(header(1), body(MAIL), inputs);
	}

	/** a mail program opening the page as a file */
	static MainActivity open(String page) throws IOException {
		// The page is written as UTF-8 to a temporary .html file and passed as a file URI, as a
		// mail program would.
		File file = File.createTempFile("mail", ".html");
		Files.write(file.toPath(), page.getBytes(UTF_8));
		return start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
	}

	/** a mail program's attachment, served by its content provider */
	static Uri attachment(String name, byte[] bytes) {
		Uri uri = Uri.parse("content://com.example.mail.attachments/" + name);
		// The supplier builds a new stream each time, so the app can open the URI more than once.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
		return uri;
	}

	static MainActivity start(Intent intent) {
		// setup() runs the activity through create, start and resume.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static void idle(int seconds) {
		// Moves the main looper's clock forward and runs the tasks that fall due. idle(0) runs
		// only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static Dialog pinDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails the test unless the latest dialog is a showing PIN dialog.
		assertTrue(dialog instanceof DialogAskPwd && dialog.isShowing());
		return dialog;
	}

	static void enter(String pin) {
		Dialog dialog = pinDialog();
		((EditText) dialog.findViewById(R.id.pwd)).setText(pin);
		dialog.findViewById(R.id.btnOk).performClick();
	}

	static String hint() {
		return ((TextView) pinDialog().findViewById(R.id.desc)).getText().toString();
	}

	/** the page that the WebView shows: loadData's data is base64, or else URL-encoded and cut at a '#' */
	static String shownMail(Activity activity) {
		// Reads the last loadData call and fails with a NullPointerException if the WebView has
		// loaded nothing.
		ShadowWebView.LoadData page = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadData();
		// Base64 data goes through the MIME decoder, which tolerates line breaks. Other data is
		// URL-decoded after cutting at the first '#'.
		return "base64".equals(page.encoding) ? new String(Base64.getMimeDecoder().decode(page.data), UTF_8) : Uri.decode(page.data.split("#")[0]);
	}

	static String alert() {
		// Reads the message of the latest AlertDialog. Tests call it right after the action that
		// should raise the alert.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling after the click runs work the button posted, such as reopening the PIN dialog.
		idle(0);
	}

	/** the quit question is showing: presses one of its buttons */
	static void answerQuit(int button) {
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		// Checking both the title and the message makes sure the question is the quit question and
		// not some other alert.
		assertEquals(text(R.string.title_quit), shadowOf(quit).getTitle().toString());
		assertEquals(text(R.string.dialog_quit), shadowOf(quit).getMessage().toString());
		press(button);
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void theRightPinShowsTheMail() throws Exception {
		MainActivity activity = open(mail(""));
		// The PIN dialog appears as soon as the file opens and shows the hint from the header.
		assertEquals(HINT, hint());
		assertEquals(text(R.string.title_pwd), ((TextView) pinDialog().findViewById(R.id.pwdtitle)).getText().toString());

		enter(PIN);
		assertEquals(MAIL, shownMail(activity));
		// The decrypted mail is already loaded, but its layer stays hidden until one second has
		// passed.
		assertEquals(View.GONE, activity.findViewById(R.id.rlay_webview).getVisibility());
		idle(1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlay_webview).getVisibility());
	}

	@Test
	public void aLogoUrlBecomesTheTitlesBackground() throws Exception {
		// Port 0 lets the system choose a free port. The real port goes into the smimelogourl
		// input.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/loading_1.png"));
		server.createContext("/logo.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		try {
			open(mail("<input id=\"smimelogourl\" value=\"http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png\">"));
			TextView title = (TextView) pinDialog().findViewById(R.id.pwdtitle);
			// The logo is fetched off the main thread. The loop polls every 50 ms and idles to let
			// the result post, giving up after 100 tries (about 5 s).
			for (int i = 0; i < 100 && title.getBackground() == null; i++) {
				Thread.sleep(50);
				idle(0);
			}
			assertNotNull(title.getBackground());
			// Once the logo is the background, the title text is left empty.
			assertEquals("", title.getText().toString());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aWrongPinAsksAgain() throws Exception {
		MainActivity activity = open(mail(""));
		// A wrong PIN raises the mismatch alert. After OK, the PIN dialog is shown again with the
		// same hint.
		enter("0000");
		assertEquals(text(R.string.dialog_password_mismatch), alert());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(HINT, hint());
		enter(PIN);
		assertEquals(MAIL, shownMail(activity));
	}

	@Test
	public void mailsThatCannotBeOpenedSayWhy() throws Exception {
		// Version 2 passes the PIN step and is rejected afterwards as not supported.
		open(page(header(2), body(MAIL), ""));
		enter(PIN);
		assertEquals(text(R.string.dialog_not_supported_mail), alert());

		// A header without the colon-separated hash and hint gives data-not-found.
		open(page("XEM1-" + PIN, body(MAIL), ""));
		enter(PIN);
		assertEquals(text(R.string.dialog_data_not_found), alert());

		// Valid Base64 that is not a ciphertext gives this fixed English message and not a
		// resource string.
		open(page(header(1), "bm90IGEgbWFpbA==", ""));
		enter(PIN);
		assertEquals("The mail body could not be decrypted.", alert());

		// A charset value other than "0" is rejected as soon as the page opens, before any PIN is
		// asked.
		open(page(header(1), body(MAIL), "").replace("value=\"0\"", "value=\"utf-8\""));
		assertEquals(text(R.string.dialog_not_supported_mail), alert());

		// A page without the secure-mail parameters gives the not-supported alert, and its OK
		// button finishes the activity.
		MainActivity activity = open("<html><body><p>no secure mail</p></body></html>");
		assertEquals(text(R.string.dialog_not_supported_mail), alert());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aMailProgramsContentUriHasItsCharsetDetected() throws Exception {
		// The bytes are EUC-KR, and the hint compares equal only if the charset is detected and
		// not assumed to be UTF-8.
		MainActivity activity = start(new Intent(Intent.ACTION_VIEW, attachment("1", mail("").getBytes("EUC-KR"))));
		assertEquals(HINT, hint());
		enter(PIN);
		assertEquals(MAIL, shownMail(activity));
	}

	@Test
	public void theAppsOwnSchemeCarriesTheMail() throws Exception {
		// The link carries the same header, body and charset as URL-encoded fields after "://".
		String link = "com.nortevia.xemobile://smime_header=" + URLEncoder.encode(header(1), "UTF-8")
				+ "&smime_body=" + URLEncoder.encode(body(MAIL), "UTF-8") + "&smime_charset=0";
		MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		assertEquals(HINT, hint());
		enter(PIN);
		assertEquals(MAIL, shownMail(activity));

		// The link is also accepted with a '?' after "://".
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(link.replace("://", "://?"))));
		assertEquals(HINT, hint());

		// A link without a body, or with a charset other than "0", gives the not-supported alert.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(link.replaceAll("&smime_body=[^&]*", ""))));
		assertEquals(text(R.string.dialog_not_supported_mail), alert());
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(link.replace("smime_charset=0", "smime_charset=utf-8"))));
		assertEquals(text(R.string.dialog_not_supported_mail), alert());
	}

	@Test
	public void aMailForAnotherAppGoesToThatApp() throws Exception {
		ComponentName other = new ComponentName("com.example.othermail", "com.example.othermail.Main");
		// The launcher filter is what lets the mail be passed to this app's main activity.
		install(other, false);
		MainActivity activity = open(mail("<input id=\"smimepackage\" value=\"com.example.othermail\">"));
		Intent next = shadowOf(activity).getNextStartedActivity();
		// The header and body are passed as extras to the other app's launcher activity, and this
		// activity finishes.
		assertEquals(other, next.getComponent());
		assertEquals(header(1), next.getStringExtra("smime_header"));
		assertEquals(body(MAIL), next.getStringExtra("smime_body"));
		assertTrue(activity.isFinishing());

		activity = open(mail("<input id=\"smimepackage\" value=\"com.example.absent\">"));
		next = shadowOf(activity).getNextStartedActivity();
		// A package that is not installed leads to its market details page.
		assertEquals(Uri.parse("market://details?id=com.example.absent"), next.getData());

		// When the mail names this app's own package, it is handled here and the PIN is asked.
		open(mail("<input id=\"smimepackage\" value=\"com.nortevia.xemobile\">"));
		assertEquals(HINT, hint());
	}

	@Test
	public void aMultiViewerMailGoesToTheStockBrowser() throws Exception {
		String multi = mail("<input id=\"viewer_type\" value=\"JSMulti\">");
		MainActivity activity = open(multi);
		// A JSMulti mail with no browser installed shows the not-installed alert.
		assertEquals(text(R.string.not_installed_browser), alert());

		ComponentName stock = new ComponentName("com.android.browser", "com.android.browser.Main");
		install(new ComponentName("org.example.browser", "org.example.browser.Main"), true);
		install(stock, true);
		activity = open(multi);
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Of the two browsers, the one under com.android.browser is chosen, and it gets the same
		// file URI.
		assertEquals(stock, next.getComponent());
		assertEquals(activity.getIntent().getData(), next.getData());

		activity = start(new Intent(Intent.ACTION_VIEW, attachment("2", multi.getBytes(UTF_8))));
		next = shadowOf(activity).getNextStartedActivity();
		// A content URI is first copied to a file in external storage named securemail_ plus 14
		// digits. The browser is given that file, which keeps the page byte for byte.
		File copy = new File(next.getData().getPath());
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), copy.getParent());
		assertTrue(copy.getName().matches("securemail_\\d{14}\\.html"));
		assertEquals(multi, new String(Files.readAllBytes(copy.toPath()), UTF_8));
	}

	/** installs an app with a launcher activity, which a browser also has for https links */
	private static void install(ComponentName component, boolean browser) {
		// The package needs an ApplicationInfo with a source path, plus the activity and its
		// filters, before the package manager can resolve it.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo app = new PackageInfo();
		app.packageName = component.getPackageName();
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = app.packageName;
		app.applicationInfo.sourceDir = "/data/app/" + app.packageName + "/base.apk";
		pm.installPackage(app);
		pm.addActivityIfNotPresent(component);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(component, launcher);
		if (browser) {
			// Browsers also get a VIEW filter for BROWSABLE https links, so a browser lookup finds
			// them and other apps do not match.
			IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
			links.addCategory(Intent.CATEGORY_BROWSABLE);
			links.addDataScheme("https");
			pm.addIntentFilterForActivity(component, links);
		}
	}

	@Test
	public void backAsksBeforeQuitting() throws Exception {
		MainActivity activity = open(mail(""));
		Dialog pin = pinDialog();
		// Back on the PIN dialog brings up the quit question, and no keeps the dialog showing.
		pin.onBackPressed();
		answerQuit(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(pin.isShowing());

		View[] pressed = new View[1];
		// A PIN dialog with its own listener also asks before quitting. After no, its OK button
		// still reaches that listener.
		DialogAskPwd other = new DialogAskPwd(activity, "title", v -> pressed[0] = v);
		other.show();
		other.onBackPressed();
		answerQuit(AlertDialog.BUTTON_NEGATIVE);
		other.findViewById(R.id.btnOk).performClick();
		assertNotNull(pressed[0]);

		// Back on the activity asks too. No leaves it running and yes finishes it.
		activity.onBackPressed();
		answerQuit(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		answerQuit(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
