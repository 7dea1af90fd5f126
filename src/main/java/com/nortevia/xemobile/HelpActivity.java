/*
 * Shows the help page in a WebView once the terms of use have been accepted. The accepted state
 * comes from CommonAppInfo. While it is unset, a DialogUserTerms is shown instead, with this
 * activity as its listener, and its acceptClick callback then loads the same page.
 */
package com.nortevia.xemobile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.nortevia.util.CommonAppInfo;
import com.nortevia.util.HtmlUtil;
import com.nortevia.util.Logger;

import java.io.IOException;

/**
 * 도움말 화면. 이용약관에 동의하기 전에는 이용약관 다이얼로그를 먼저 보여준다.
 */
public class HelpActivity extends Activity implements ITermsDialogClick {

	private final static String TAG = "HelpActivity";
	public final static String HELP_FILE_NAME = "help.html";
	private WebView webview = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_help);
		webview = (WebView) findViewById(R.id.webview);

		if (CommonAppInfo.getInstance().getValueOfTermsConditionsState(this)) {
			showHelp();
		} else {
			new DialogUserTerms(this, this).show();
		}
	}

	@Override
	public void acceptClick() {
		showHelp();
	}

	private void showHelp() {
		try {
			// The help HTML is read from the app's assets through HtmlUtil. A read failure is only
			// logged, which leaves the WebView empty.
			String html = HtmlUtil.parserHtml2(getAssets().open(HELP_FILE_NAME));
			// Using the asset folder as the base URL lets relative links and images in the page
			// resolve to files in the assets.
			webview.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
		} catch (IOException e) {
			Logger.e(TAG, e.toString());
		}
	}
}
