/*
 * Takes a secure mail opened from a content URI, a media-store path, a file path, or a link whose
 * scheme equals this app's package name, and decides where it is shown. onCreate turns the input
 * into SmimeData through parseHtml or parserIntentParam and reads the viewer type from the same
 * HTML. A JSMulti page goes to an installed browser, a named transfer package gets the fields or
 * its store page, and otherwise showPasswordDialog asks for a password. onOk then checks it
 * natively, decrypts into ResultData and loads the message into the WebView. smimeData and logoURL
 * are set in onCreate and read by the dialog and onOk.
 */
package com.nortevia.xemobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.nortevia.util.HtmlUtil;
import com.nortevia.util.Logger;
import com.nortevia.util.RootCheck;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Acts as the IDialogClick listener handed to DialogAskPwd in showPasswordDialog; onOk receives
 * the entered password and drives decryption.
 */
public class MainActivity extends Activity implements IDialogClick {

	private final static String TAG = "SplashActivity";
	/**
	 * Set by startAnimation and read by stopAnimation, so stopAnimation depends on startAnimation
	 * having run first; it is null until then.
	 */
	private AnimationDrawable frameAnimation = null;
	private ImageView loading = null;
	private ImageView logo = null;
	/**
	 * Created once by showPasswordDialog and kept, so later calls reshow the same dialog instead
	 * of building a new one.
	 */
	private DialogAskPwd mAskDialog = null;

	/**
	 * Stays null when parsing fails, which onCreate reports as unsupported mail; onOk and
	 * showPasswordDialog dereference it directly, so they only run after a non-null value is set.
	 */
	private SmimeData smimeData = null;

	private WebView webview = null;
	private RelativeLayout relativeLayout = null;
	private ImageButton btnBack = null;
	
	/**
	 * Logo address passed to DialogAskPwd; it is copied from smimeData before any call to
	 * showPasswordDialog.
	 */
	private String logoURL = "";
	/**
	 * Charset name detected from content-URI input, or null when detection reached no result, in
	 * which case the reader and writer fall back to the platform default.
	 */
	private String encoding = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		this.logoURL = "";
		logo = (ImageView) this.findViewById(R.id.logo);
		loading = (ImageView) this.findViewById(R.id.loading);

		// Creates the CookieSyncManager singleton, which has to exist before
		// CookieSyncManager.getInstance can be used.
		CookieSyncManager.createInstance(MainActivity.this);
		webview = (WebView) findViewById(R.id.webview);
		relativeLayout = (RelativeLayout) findViewById(R.id.rlay_webview);
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		// Steps back only inside the WebView history; onPageFinished keeps the button visible only
		// while such history exists.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(webview.canGoBack())
					webview.goBack();
			}
		});
		RootCheck rootCheck = new RootCheck();
			Intent intent = getIntent();

			String htmlData = "";
			Logger.d(TAG, "getScheme : " + intent.getScheme());
			
			// Only ACTION_VIEW with data loads mail; anything else runs the splash branch. The
			// tests run in order: content scheme, a path starting with /external, this package's
			// own scheme, and finally the URI path as a plain file path.
			if (intent.getAction().equals(Intent.ACTION_VIEW) && (intent.getData() != null)) {
				// content 타입의 스킴에서 데이터를 가져오는 방법
				if (intent.getScheme().compareTo("content") == 0) {
					StringBuilder buf = new StringBuilder();
					InputStream txtStream;
					try {
						// The content is opened twice: this first stream is consumed by charset
						// detection, then a fresh stream is opened for the actual read.
						InputStream detectStream = getContentResolver().openInputStream(intent.getData());
						encoding = getEncodingTypeFromStream(detectStream);
						detectStream.close();
						
						txtStream = getContentResolver().openInputStream(intent.getData());
						try {
							// readLine strips line terminators, so buf holds the HTML joined
							// without them, and the file later written for a browser carries that
							// joined text too.
							BufferedReader reader = ( encoding == null ) ? new BufferedReader(new InputStreamReader(txtStream), 8192) : new BufferedReader(new InputStreamReader(txtStream, encoding), 8192);
							String str;
							while ( ( str = reader.readLine() ) != null ) {
								buf.append(str);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}finally{
							try {
								txtStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// After a read failure buf keeps whatever was read, possibly nothing, and an
					// empty document makes parseHtml return null.
					htmlData = buf.toString();
					this.smimeData = parseHtml(htmlData);
				} else if (intent.getData().getPath().startsWith("/external")) {
					Uri uri = intent.getData();
					// Resolves the media-store entry to a file path through its DATA column, then
					// reads that file from disk.
					String realFilePath = getRealPathFromURI(this, uri);
					String filePath = new File(realFilePath).getAbsolutePath();
					
					try {
						htmlData = HtmlUtil.parserHtml(filePath);
						this.smimeData = parseHtml(htmlData);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (intent.getScheme().compareTo(getPackageName()) == 0) {
					// Links in this app's own scheme carry the mail fields as URL query parameters
					// rather than HTML, so htmlData stays empty here.
					this.smimeData = parserIntentParam(intent.getDataString());
				} else {
					String filePath = intent.getData().getPath();
					Logger.d(TAG, "filepath : " + filePath);
					
					try {
						htmlData = HtmlUtil.parserHtml(filePath);
						Logger.d(TAG, "htmlData : " + htmlData);
						this.smimeData = parseHtml(htmlData);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				// With empty htmlData getViewerType returns an empty string, so the custom-scheme
				// path always takes the non-JSMulti branch.
				String viewerType = getViewerType(htmlData);
				PackageManager pm = getPackageManager();
				List<ResolveInfo> pkgInfolist;
				if(viewerType.equals("JSMulti")){
					HashMap<String, Long> map = new HashMap();
					String packageName = new String();
					long modifiedTime;
					Intent queryIntent = new Intent();
					queryIntent.setAction(Intent.ACTION_VIEW);
					queryIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					// Any activity that can view this https page as browsable counts as a
					// candidate browser.
					queryIntent.setData(Uri.parse("https://download.securemail.example/Published/XecureExpressI/Xem/home/1.1/home.html"));
					
					pkgInfolist = pm.queryIntentActivities(queryIntent,0);
					
					if (pkgInfolist.size()>0){
						// Maps each candidate package to its APK's last-modified time, or
						// Long.MAX_VALUE when the package can no longer be looked up; the times
						// are only logged, since the choice below looks at keys alone.
						for(ResolveInfo info: pkgInfolist){
							packageName = info.activityInfo.applicationInfo.packageName;
							Log.d(TAG,"package name : " + packageName);
							try {
								String sourceDir = pm.getApplicationInfo(packageName, 0).sourceDir;
								modifiedTime = new File(sourceDir).lastModified(); 
								Log.d(TAG,"application last modified time : " + modifiedTime);
								map.put(packageName, modifiedTime);
							} catch (PackageManager.NameNotFoundException e) {
								map.put(packageName, Long.MAX_VALUE);
								e.printStackTrace();
							}
						}
						String selectedPackage = "";
						// Two fixed browser package names are preferred in order; failing both,
						// the first key the HashMap iterator yields is taken, and HashMap gives no
						// defined order.
						if (map.get("com.android.browser") != null){
							selectedPackage = "com.android.browser";	
						} else if (map.get("com.sec.android.app.sbrowser") != null){
							selectedPackage = "com.sec.android.app.sbrowser";	
						} else {
							Iterator<String> iterator = map.keySet().iterator();
					        if (iterator.hasNext()){
					        	selectedPackage = iterator.next();
					        }
						}
						Log.d(TAG,"selecated package name : " + selectedPackage);
						if (!selectedPackage.equals("")){
							Intent launchIntent = pm.getLaunchIntentForPackage(selectedPackage);
							launchIntent.setAction(Intent.ACTION_VIEW);
							launchIntent.addCategory(Intent.CATEGORY_BROWSABLE);
							
							// For content URIs the read HTML is saved to external storage and that
							// file URI is handed on; other schemes forward the original data URI
							// unchanged.
							if (intent.getScheme().compareTo("content") == 0){
								FileOutputStream fos = null;
								OutputStreamWriter osw = null;
								try
							    {
									Calendar calendar = Calendar.getInstance();
							    	// Name is a zero-padded local timestamp: four-digit year, then
							    	// month, day, hour, minute, second; Calendar.MONTH is
							    	// zero-based, so month index 2 becomes 03. Two saves in the
							    	// same second share a name and the later write replaces the
							    	// earlier file.
							    	String fileName = "securemail_" + String.format("%04d%02d%02d%02d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
							    			calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)) + ".html";
							    	File outFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), fileName);
							    	if (!outFile.exists()) 
							    	{
							    		outFile.createNewFile();
							    	}
						    		String absPath = outFile.getAbsolutePath();
						    		Logger.d(TAG, "local file path : " + absPath);
						    		fos = new FileOutputStream(absPath);
						    		// Writes in the charset the input was detected in, or the
						    		// platform default when detection returned null, so the
						    		// browser gets bytes in the original encoding.
						    		osw = (encoding == null) ? new OutputStreamWriter(fos) : new OutputStreamWriter(fos, encoding);
						    		osw.write(htmlData);
						    		
						    		Uri uri = Uri.fromFile(outFile);
						    		launchIntent.setData(uri);	
									startActivity(launchIntent);
							    }
							    catch (IOException e)
							    {
							    	e.printStackTrace();
							    }
								finally
							    {
							    	try
							    	{
							    		if(osw != null){
							    			osw.close();
							    		}
							    		if(fos != null){
							    			fos.close();
							    		}
							    	}
							    	catch (IOException e)
							    	{
							    		e.printStackTrace();
							    	}
							    }

							} else {
								launchIntent.setData(intent.getData());
								startActivity(launchIntent);
							}
							// The activity finishes after the hand-off attempt whether or not the
							// file write succeeded.
							finish();	
						} else {
							showErrorDialog(getString(R.string.not_installed_browser));
						}
					} else {
						showErrorDialog(getString(R.string.not_installed_browser));
					}
						
				} else {	
					// Null means the input lacked a non-empty header, body or charset, or the
					// charset was not an integer.
					if (smimeData == null) {
						showErrorDialog(getString(R.string.dialog_not_supported_mail));		
					} else {
						String pkgName = this.smimeData.getTransPackageName();
						// A non-empty package name routes the mail to that app; an empty one keeps
						// it here behind the password dialog.
						if(!"".equals(pkgName)){
							try {
								// Throws NameNotFoundException when the package is not installed,
								// and that path opens the store page for it and finishes.
								pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
								Logger.i(TAG, "run other app " + pkgName);
								
								String imgPath = this.smimeData.getImgPath();
								// Neither parseHtml nor parserIntentParam calls setError, so error
								// is null here and the smime_error extra carries null.
								String error = this.smimeData.getError();
								String charset = Integer.toString(this.smimeData
										.getCharset());
								String header = this.smimeData.getHeader();
								String body = this.smimeData.getBody();
								this.logoURL = this.smimeData.getLogoUrl();
								
								String selfPkgName = getPackageName();
								// When the named package is this app itself, the mail is shown
								// here instead of relaunching the same app.
								if(!selfPkgName.equals(pkgName)){
									Intent launchIntent = getPackageManager()
											.getLaunchIntentForPackage(pkgName);
									launchIntent.setAction(Intent.ACTION_MAIN);
									// Extras use the same smime_header, smime_body and
									// smime_charset keys that parserIntentParam reads, with
									// charset as a decimal string.
									Bundle bundle = new Bundle(); 
									bundle.putString("smime_imgpath", imgPath);
									bundle.putString("smime_error", error);
									bundle.putString("smime_charset", charset);
									bundle.putString("smime_header", header);
									bundle.putString("smime_body", body);
									launchIntent.putExtras(bundle);
									startActivity(launchIntent);
									finish();
								} else {
									showPasswordDialog();
								}
							} catch (PackageManager.NameNotFoundException e) {
								Intent marketIntent = new Intent(
										Intent.ACTION_VIEW);
								marketIntent.setData(Uri.parse("market://details?id="
										+ pkgName));
								startActivity(marketIntent);
								Logger.i(TAG, "run market  " + pkgName);
								finish();
							}
						}else {
							this.logoURL = this.smimeData.getLogoUrl();
							showPasswordDialog();
						}	
					}
				}
			} else {
				logo.setVisibility(View.VISIBLE);
				startAnimation();
				// With a network the splash shows for 1000 ms and then HelpActivity replaces this
				// activity; without one, the error dialog finishes it on confirm.
				if (XEBroadcastReceiver.isAvailableNetwork(getApplicationContext())) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							stopAnimation();
							Intent intent = new Intent(MainActivity.this, HelpActivity.class);
							startActivity(intent);
							finish();
						}
					}, 1000);
				} else {
					showErrorDialog(getString(R.string.error_network_disconnected));
				}
			}
		
	}
	
	/**
	 * Header, body and charset parameters are all required, and only the first value of each key
	 * is used. Example: a link ending ://?smime_header=a&smime_body=b&smime_charset=65001 gives
	 * charset 65001, an empty logo URL and an empty package name. A non-numeric charset returns
	 * null, and an UnsupportedEncodingException leaves the result null as well, since it is thrown
	 * before any SmimeData exists.
	 */
	private SmimeData parserIntentParam(String param) {
		SmimeData smimeData = null;
		try {
			Logger.i(TAG, "param = " + param);

			Map<String, List<String>> params = getUrlParameters(param);
			if (params.get("smime_header") == null || params.get("smime_body") == null || params.get("smime_charset") == null) {
				return null;
			}
			smimeData = new SmimeData();
			smimeData.setHeader(params.get("smime_header").get(0));
			smimeData.setBody(params.get("smime_body").get(0));
			smimeData.setViewerType("");
			smimeData.setInfoMsg("");
			smimeData.setImgPath("");
			smimeData.setCharset(Integer.parseInt(params.get("smime_charset")
					.get(0)));
			if(params.get("smime_logourl") == null){
				smimeData.setLogoUrl("");
			} else {
				smimeData.setLogoUrl(params.get("smime_logourl").get(0));
			}
			if(params.get("package") == null){
				smimeData.setTransPackageName("");
			} else {
				smimeData.setTransPackageName(params.get("package").get(0));
			}
		} catch (UnsupportedEncodingException e) {
		} catch (NumberFormatException e) {
			smimeData = null;
		}

		return smimeData;
	}

	public static Map<String, List<String>> getUrlParameters(String url)
			throws UnsupportedEncodingException {

		Map<String, List<String>> params = new HashMap<String, List<String>>();
		String[] url_parts;
		// The ://? form is tried first so the question mark is removed; with plain :// and no ?,
		// any leading host text ends up inside the first key. Only the text after the first
		// separator is parsed.
		if (url.indexOf("://?") != -1) {
			url_parts = url.split("://\\?");
		} else {
			url_parts = url.split("://");
		}

		if (url_parts.length > 1) {
			final String[] pairs = url_parts[1].split("&");
			for (String pair : pairs) {
				// A pair is split on every =, so a value containing = keeps only the part before
				// its second =. Both key and value are URL-decoded as UTF-8.
				final String[] param_data = pair.split("=");

				final String param = URLDecoder.decode(param_data[0], "UTF-8");

				String value;

				if (param_data.length > 1) {
					value = URLDecoder.decode(param_data[1], "UTF-8");
				} else {
					value = "";
				}

				List<String> values = params.get(param);

				if (values == null) {
					values = new ArrayList<String>();
					params.put(param, values);
				}

				values.add(value);

			}
		}

		return params;
	}
	
	/**
	 * Queries the MediaStore DATA column for the URI and returns its value from the first row.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Feeds the stream to the detector in 8192-byte chunks until the detector is done or the
	 * stream ends, then returns its guess, which is null when no charset was settled.
	 */
	public String getEncodingTypeFromStream(InputStream stream) throws IOException {
		int nread;
		byte[] buf = new byte[8192];
	
		UniversalDetector detector = new UniversalDetector(null);
	    while ( ( nread = stream.read(buf) ) > 0 && !detector.isDone()) {
	      detector.handleData(buf, 0, nread);
	    }
	    detector.dataEnd();
	
	    String encoding = detector.getDetectedCharset();
	    Logger.d(TAG, "encoding : " + encoding);
	        
	    return encoding;
	}
	

	/**
	 * Header and body come from PARAM elements by name; charset, image path, package and logo URL
	 * come from input elements by id. Elements.attr returns the first match's attribute or an
	 * empty string, so missing tags read as empty. Header, body and charset must be non-empty and
	 * charset must parse as an integer, otherwise null is returned; a missing package or logo
	 * stays empty, which onCreate treats as showing the mail here.
	 */
	private SmimeData parseHtml(String html) {
		Document doc = Jsoup.parseBodyFragment(html);
		
		Elements headElement = doc.select("PARAM[name=smime_header]");
		Elements bodyElement = doc.select("PARAM[name=smime_body]");
		Elements charsetElement = doc.select("input[id=smimecharset]");
		Elements imgpathElement = doc.select("input[id=smimeimgPath]");
		Elements packageElement = doc.select("input[id=smimepackage]");
		Elements logourlElement = doc.select("input[id=smimelogourl]");

		String header = headElement.attr("value");
		String body = bodyElement.attr("value");
		String charset = charsetElement.attr("value");
		String imgPath = imgpathElement.attr("value");
		String transPkgName = packageElement.attr("value");
		String logoUrl = logourlElement.attr("value");
		SmimeData smimeData = null;
		if (!"".equals(header) && !"".equals(body) && !"".equals(charset)) {
			smimeData = new SmimeData();
			smimeData.setTransPackageName(transPkgName);
			smimeData.setHeader(header);
			smimeData.setBody(body);
			smimeData.setImgPath("");
			try {
				smimeData.setCharset(Integer.valueOf(charset));
			} catch (NumberFormatException e) {
				return null;
			}
			smimeData.setImgPath(imgPath);
			smimeData.setLogoUrl(logoUrl);
		} else {
			smimeData = null;
		}
		return smimeData;
	}
	
	/**
	 * Returns the value of the input with id viewer_type, or an empty string when it is absent;
	 * onCreate compares it against JSMulti.
	 */
	private String getViewerType(String html) {
		Document doc = Jsoup.parseBodyFragment(html);
		Elements element = doc.select("input[id=viewer_type]");
		String viewerType = element.attr("value");
		return viewerType;
	}
	
	/**
	 * Reads the text of errorCode, errorMsg and message tags from the decrypted output; errorCode
	 * has to be integer text, or Integer.valueOf throws NumberFormatException up through onOk.
	 */
	private ResultData parseResultHtml(String html) {
		Document doc = Jsoup.parseBodyFragment(html);
		Elements errCode = doc.select("errorCode");
		Elements errMsg = doc.select("errorMsg");
		Elements message = doc.select("message");

		String sErrCode = errCode.text();
		String sErrMsg = errMsg.text();
		String sMessage = message.text();

		ResultData resultData = new ResultData();
		resultData.setErrorCode(Integer.valueOf(sErrCode));
		resultData.setErrorMsg(sErrMsg);
		resultData.setMessage(sMessage);

		return resultData;
	}

	@SuppressLint("NewApi")
	private void showPasswordDialog() {
		// Library setup and dialog creation happen only on the first call; later calls, such as
		// after a wrong password, just hide the splash views and reshow the same dialog.
		if (this.mAskDialog == null) {
			XEMobileJNI xem = new XEMobileJNI();
			
			Context context = getApplicationContext();
			// API levels above Gingerbread use nativeLibraryDir; older ones use the lib folder
			// under the app's data directory. A trailing slash is added in both cases.
			String libPath = ( Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD ) ? context.getApplicationInfo().nativeLibraryDir + "/" : "/data/data/" + context.getPackageName() + "/lib/";
			xem.initializeLibrary(libPath);
			
			// The header bytes, in the platform default charset, go to the native library, and its
			// byte result becomes the info text passed to the dialog.
			byte[] result = xem.getPwdMessage(this.smimeData.getHeader()
					.getBytes());
			String info = new String(result);
			this.mAskDialog = new DialogAskPwd(this, this, info, this.logoURL);
			this.mAskDialog.setCancelable(false);
			// The WebView area stays hidden until onOk has loaded decrypted content.
			relativeLayout.setVisibility(View.GONE);
		}
		logo.setVisibility(View.GONE);
		loading.setVisibility(View.GONE);
		this.mAskDialog.show();
	}

	/**
	 * Handles geolocation prompts and pulls a full-screen VideoView out of the page into
	 * relativeLayout to play it; when playback completes the whole activity finishes.
	 */
	private class MyWebChromeClient extends WebChromeClient 
			implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
		WebChromeClient.CustomViewCallback customViewCallback;
		VideoView videoview;

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}

		// do javascript geolocation.
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			// The choice is passed on with retain set to false, so the permission is asked again
			// next time rather than remembered for the origin.
			new AlertDialog.Builder(MainActivity.this)
			.setMessage(origin + " would like to use your location.")
			.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, true, false);
					}
				})
			.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, false, false);
					}
				})
			.setCancelable(false)
			.show();
		}

		// playing video or audio on the web.
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {

			// Only a focused VideoView inside a FrameLayout is handled; other custom views are
			// ignored, though their callback is still stored.
			customViewCallback = callback;

			if (view instanceof FrameLayout) {
				FrameLayout frameLayout = (FrameLayout) view;
				if (frameLayout.getFocusedChild() instanceof VideoView) {
					videoview = (VideoView) frameLayout.getFocusedChild();

					videoview.setMediaController(null);
					frameLayout.removeView(videoview);

					relativeLayout.addView(videoview, -2);

					videoview.setOnCompletionListener(this);
					videoview.setOnErrorListener(this);
					videoview.setOnPreparedListener(this);

					videoview.start();
				}
			}
		}

		/**
		 * Stops playback, removes the view, tells the WebView the custom view is gone, then closes
		 * the activity.
		 */
		public void onCompletion(MediaPlayer mp) {
			videoview.stopPlayback();
			relativeLayout.removeView(videoview);

			customViewCallback.onCustomViewHidden();
			finish();
		}

		/**
		 * Returning false means MediaPlayer goes on to call the completion listener, so an error
		 * also ends in onCompletion.
		 */
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return false;
		}

		public void onPrepared(MediaPlayer mp) {
		}
	}

	class XEMWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Links ending in .pdf go to whatever activity views them; every other URL loads in
			// the same WebView, and returning true marks both as handled here.
			if (url.endsWith(".pdf")) {

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);

				return true;
			} else {
				view.loadUrl(url);
				return true;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			// The back button is shown only when the WebView has history to return to.
			if(view.canGoBack())
				btnBack.setVisibility(View.VISIBLE);
			else
				btnBack.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Shows the loading image, starts the animation_loading frame animation on it, and keeps that
	 * drawable in frameAnimation for stopAnimation.
	 */
	private void startAnimation() {
		loading.setVisibility(View.VISIBLE);
		for (int i = 0; i < 5; i++) {
			loading.setBackgroundResource(R.drawable.animation_loading);
			this.frameAnimation = (AnimationDrawable) loading.getBackground();

			this.frameAnimation.setCallback(loading);
			this.frameAnimation.setVisible(true, true);
			this.frameAnimation.start();
		}
	}

	private void stopAnimation() {
		this.frameAnimation.stop();
	}

	@Override
	public void onOk(String pwd) {
		
		
			logo.setVisibility(View.GONE);
			startAnimation();
			XEMobileJNI xem = new XEMobileJNI();

			// The native checks go in order: version support, then password, then decryption.
			// Result 0 shows the unsupported-mail error and -1 the data-not-found error.
			int result = xem.isExistXEMVersion(this.smimeData.getHeader().getBytes());

			if (result == 1) {
				// A checkPwd result other than 1 shows a mismatch dialog whose button reopens the
				// password dialog.
				result = xem.checkPwd(this.smimeData.getHeader().getBytes(),
						pwd.getBytes());

				if (result == 1) {
					// Decryption receives header, body, password and image path as
					// platform-default bytes plus the numeric charset; its output is markup that
					// parseResultHtml reads.
					byte[] jsResult = xem.parseData(this.smimeData.getHeader()
							.getBytes(), this.smimeData.getBody().getBytes(),
							pwd.getBytes(), this.smimeData.getImgPath()
							.getBytes(), this.smimeData.getCharset());

					ResultData resultData = parseResultHtml(new String(jsResult));

					// Error code 0 means success; any other code shows errorMsg, and confirming
					// finishes the activity.
					if (resultData.getErrorCode() == 0) {
						webview.clearCache(true);
						webview.getSettings().setJavaScriptEnabled(true);
						
						webview.setWebViewClient(new XEMWebViewClient());
						webview.setWebChromeClient(new MyWebChromeClient());
						webview.getSettings().setLoadWithOverviewMode(true);
						webview.getSettings().setSupportZoom(true);
						webview.getSettings().setBuiltInZoomControls(true);
						// Base64-encoding before loadData keeps characters such as # and % in the
						// HTML from being read as URL syntax; NO_PADDING leaves off trailing =
						// signs.
						webview.loadData(Base64.encodeToString(resultData.getMessage().getBytes(), Base64.NO_PADDING),
								"text/html; charset=UTF-8", "base64");
						
						
						// The WebView area is revealed 1000 ms later, when the loading animation
						// stops.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								stopAnimation();
								relativeLayout.setVisibility(View.VISIBLE);
							}
						}, 1000);
					} else {
						showErrorDialog(resultData.getErrorMsg());
					}
				} else {
					AlertDialog.Builder pwdMismatchDialog = new AlertDialog.Builder(MainActivity.this);
					pwdMismatchDialog.setMessage(getString(R.string.dialog_password_mismatch));
					pwdMismatchDialog.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									showPasswordDialog();
								}
							});

					pwdMismatchDialog.show();
				}
			} else if (result == 0) {
				showErrorDialog(getString(R.string.dialog_not_supported_mail));
			} else if (result == -1) {
				showErrorDialog(getString(R.string.dialog_data_not_found));
			}
		
	}

	private void pauseWebViewVideo() {
		try {
			// Calls WebView.onPause by reflection, which pauses media in the page; each reflection
			// failure is only logged.
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(this.webview, (Object[]) null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		// Pauses the WebView before the activity itself pauses, so page video stops when the
		// screen is left.
		pauseWebViewVideo();
		
		super.onPause();
	}

	/**
	 * Confirming finishes the activity; the dialog is cancelable, so dismissing it another way
	 * leaves the activity open.
	 */
	private void showErrorDialog(String msg) {
		AlertDialog.Builder errorDialog = new AlertDialog.Builder(MainActivity.this);
		errorDialog.setMessage(msg);
		errorDialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		errorDialog.show();
	}
	
	@Override
	public void onBackPressed() {
		// Replaces default back handling with a quit prompt; confirming pauses page media, moves
		// the task to the background and finishes, while cancel only closes the prompt. WebView
		// history is reached through btnBack instead.
		new AlertDialog.Builder(MainActivity.this)
		.setTitle(getResources().getString(R.string.title_quit))
        .setMessage(getResources().getString(R.string.dialog_quit))
        .setPositiveButton(getResources().getString(R.string.confirm),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                	pauseWebViewVideo();
                	
                	moveTaskToBack(true);
        			finish();
                }
            }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
	}
	/**
	 * Holds one mail's fields as read from HTML or URL parameters; charset is kept as an int and
	 * passed on to the native decrypt call.
	 */
	public class SmimeData {
		String header;
		String body;
		String infoMsg;
		String error;
		String imgPath;
		int charset;
		/**
		 * parserIntentParam sets this only to an empty string; onCreate reads the viewer type from
		 * the HTML instead.
		 */
		String viewerType;
		String logoUrl;
		String transPackageName;

		public String getImgPath() {
			return imgPath;
		}

		public void setImgPath(String imgPath) {
			this.imgPath = imgPath;
		}

		public String getError() {
			return error;
		}

		public void setError(String error) {
			this.error = error;
		}

		public int getCharset() {
			return charset;
		}

		public void setCharset(int charset) {
			this.charset = charset;
		}

		public String getHeader() {
			return header;
		}

		public void setHeader(String header) {
			this.header = header;
		}

		public String getBody() {
			return body;
		}

		public void setBody(String body) {
			this.body = body;
		}

		/**
		 * @return the infoMsg
		 */
		public String getInfoMsg() {
			return infoMsg;
		}

		/**
		 * @param infoMsg
		 *            the infoMsg to set
		 */
		public void setInfoMsg(String infoMsg) {
			this.infoMsg = infoMsg;
		}

		/**
		 * @return the viewerType
		 */
		public String getViewerType() {
			return viewerType;
		}

		/**
		 * @param viewerType
		 *            the viewerType to set
		 */
		public void setViewerType(String viewerType) {
			this.viewerType = viewerType;
		}

		public String getLogoUrl() {
			return logoUrl;
		}

		public void setLogoUrl(String logoUrl) {
			this.logoUrl = logoUrl;
		}

		public String getTransPackageName() {
			return transPackageName;
		}

		public void setTransPackageName(String transPackageName) {
			this.transPackageName = transPackageName;
		}
	}

	/**
	 * Result of parseResultHtml: error code 0 with message holding the page HTML to show, or
	 * another code with errorMsg to report.
	 */
	public class ResultData {
		int errorCode;
		String errorMsg;
		String message;

		public int getErrorCode() {
			return errorCode;
		}

		public void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}

		public String getErrorMsg() {
			return errorMsg;
		}

		public void setErrorMsg(String errorMsg) {
			this.errorMsg = errorMsg;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
	}
	
	/**
	 * Orders keys by their Long values in the given map, lowest first; a key with no value makes
	 * the unboxing throw NullPointerException.
	 */
	class ValueComparator implements Comparator {
		private HashMap base;
		public ValueComparator(HashMap base) {
        	this.base = base;
    	}
		public int compare(Object a, Object b) {

	        if((Long)base.get(a) > (Long)base.get(b)) {
	            return 1;
	        } else if(((Long)base.get(a)).equals(base.get(b))) {
	            return 0;
	        } else {
	            return -1;
	        }
    	}

	}
}
