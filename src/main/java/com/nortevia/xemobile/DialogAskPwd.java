/*
 * Full-screen translucent dialog that asks for a numeric password and hands it to the caller when
 * OK is tapped. onCreate builds the view from the fields set by the chosen constructor. The
 * IDialogClick constructor can show a remote logo in place of the title, which the GetImageFromURL
 * task loads off the UI thread and applies in onPostExecute. The OK handler sends the typed text
 * to listener if set, otherwise calls okListener, and then dismisses. Back asks for confirmation
 * before exiting the whole process.
 */
package com.nortevia.xemobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DialogAskPwd  extends Dialog  {
	private Button mBtnOk = null;
	private IDialogClick listener = null;
	private View.OnClickListener okListener = null;
	private EditText pwd = null;
	private String passwordDesc = "";
	private Context ctx = null;
	private String logoURL = "";
	private TextView pwdTitle = null;
	
	/**
	 * Only this constructor sets listener and logoURL. The two overloads below take an OK listener
	 * for the button instead, and show the text title.
	 */
	public DialogAskPwd(Context context, IDialogClick listener, String desc, String logoURL) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.listener = listener;
		this.passwordDesc = desc;
		this.ctx = context;
		this.logoURL = logoURL;
	}

	public DialogAskPwd(Context context, String title, View.OnClickListener okListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.ctx = context;
		this.okListener = okListener;
	}

	public DialogAskPwd(Context context, String title, String content, View.OnClickListener okListener,
			View.OnClickListener cancelListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.ctx = context;
		this.okListener = okListener;
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A fresh LayoutParams replaces the window attributes, so the dialog dims whatever is
		// behind it by a dim amount of 0.8.
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.8f;
		getWindow().setAttributes(lpWindow);
		
		setContentView(R.layout.dialog_ask);
		
		pwd = (EditText)findViewById(R.id.pwd);
		// Number keypad with the password variation, and the transformation method masks each
		// digit as it is typed.
		pwd.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());

		mBtnOk = (Button)findViewById(R.id.btnOk);
		mBtnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String password = pwd.getText().toString();
				// listener takes precedence over okListener. The okListener path gets only the
				// clicked view, not the typed password.
				if (listener != null) {
					listener.onOk(password);
				} else {
					okListener.onClick(v);
				}
				// Dismissal comes after the callback, so the callback runs while the dialog is
				// still showing.
				DialogAskPwd.this.dismiss();
			}
		});	
		
		TextView desc = (TextView)findViewById(R.id.desc);
		desc.setMovementMethod(new ScrollingMovementMethod());
		desc.setText(passwordDesc);
		
		pwdTitle =  (TextView)findViewById(R.id.pwdtitle);

        // A non-empty logoURL stretches the title view to match its parent before the download
        // starts, so the image set later as its background fills it. The title text is left unset
        // in that branch.
        if(!"".equals(logoURL)) {

            ViewGroup.LayoutParams params = pwdTitle.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            pwdTitle.setLayoutParams(params);


            getImageFromURL(logoURL);
        }
        else {
		    pwdTitle.setText(R.string.title_pwd);
        }
	}
	
	@Override
	public void onBackPressed() {
		
        // Back does not dismiss the dialog, because super.onBackPressed is not called. Confirming
        // in this alert ends the whole process with System.exit(0), while Cancel just closes the
        // alert.
        new AlertDialog.Builder(this.ctx)
                .setTitle(this.ctx.getResources().getString(R.string.title_quit))
                .setMessage(this.ctx.getResources().getString(R.string.dialog_quit))
                .setPositiveButton(this.ctx.getResources().getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                    @Override
                             public void onClick(DialogInterface di, int i) {
                              System.exit(0);
                    }
                 }).setNegativeButton(this.ctx.getResources().getString(R.string.cancel), null)
                .show();
		  
	}
	
	private void getImageFromURL(String url) {
	    new GetImageFromURL().execute(url);
	} 
    	
	private class GetImageFromURL extends AsyncTask<String, Void, Bitmap> {
        /**
         * Runs on a worker thread, so the HTTP request stays off the UI thread; only url[0] is
         * used.
         */
        @Override
        protected Bitmap doInBackground(String... url) {
        	        	
            HttpURLConnection conn = null;
            InputStream is = null;
            Bitmap bmImg = null;
			try {
	            URL imgUrl = new URL(url[0]);
	            conn = (HttpURLConnection) imgUrl.openConnection();
	            conn.setDoInput(true);
	            conn.connect();
	            is = conn.getInputStream();        	           
	            // decodeStream returns null when the bytes are not a decodable image, which leaves
	            // the title view unchanged.
	            bmImg = BitmapFactory.decodeStream(is);
			} catch (IOException e) {
				Log.e("ERROR", "fail to get remote image", e);
			} catch (NetworkOnMainThreadException e) {
				Log.e("Error", "fail to get remote image", e);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
			// null on any failure.
			return bmImg;
        }	
        /**
         * Runs on the UI thread, so touching pwdTitle here is allowed. A null result keeps the
         * existing title view as it is.
         */
        @Override
        protected void onPostExecute(Bitmap bmImg) {        	
        	if(bmImg != null) {       		
				BitmapDrawable background = new BitmapDrawable(bmImg);
				pwdTitle.setBackgroundDrawable(background);			
	        }		
        }
    }	


}
