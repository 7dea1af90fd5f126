/*
 * Full-screen translucent dialog that shows the terms text from the app's assets and records
 * acceptance. onCreate finds the views and then calls initTermsConditions, whose
 * readTermsConditions fills the text and wires both buttons. The buttons must be looked up first,
 * because their handlers are set there. OK succeeds only with the checkbox ticked: it stores the
 * state through CommonAppInfo, tells the ITermsDialogClick listener and dismisses. Cancel, or a
 * confirmed Back, ends the process.
 */
package com.nortevia.xemobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.nortevia.util.CommonAppInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DialogUserTerms  extends Dialog {
	public final static String TERMS_FILE_NAME = "terms.txt";
	private Button mOkButton = null;
	private Button mCancelButton = null;
	private CheckBox mCheckBoxTermsState = null;
	private TextView mTextViewTermsState = null;
	private Boolean mTermsState = false;
	private Context ctx = null;
	private TextView topTitle = null;
	private ITermsDialogClick listener = null;
	
	public DialogUserTerms(Context context, ITermsDialogClick listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.listener = listener;
		ctx = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.8f;
		getWindow().setAttributes(lpWindow);
		
		setContentView(R.layout.terms_conditions);
		
		topTitle = (TextView)findViewById(R.id.terms_title);
		topTitle.setText("이용약관");
		
        mOkButton = (Button)findViewById(R.id.okButton);
        mCancelButton = (Button)findViewById(R.id.cancelButton);
         
        initTermsConditions();
	}
	
	private void initTermsConditions(){
        mCheckBoxTermsState = (CheckBox)findViewById(R.id.check_box);
        mTextViewTermsState = (TextView)findViewById(R.id.textViewTerms);
        readTermsConditions();
    }
    
    private  void readTermsConditions(){
			AssetManager assetManager = ctx.getAssets();
			InputStream file = null;
			StringBuilder buf = new StringBuilder();
			try {
				// Each line is appended with a newline, keeping the file's line breaks. On an
				// IOException the text shown is whatever was read before the error, possibly
				// nothing.
				file = assetManager.open(TERMS_FILE_NAME);
				BufferedReader in = new BufferedReader(new InputStreamReader(file));
	            String str;
				while ((str=in.readLine()) != null) {
				  buf.append(str).append('\n');
				}
				file.close();
		    }catch (IOException e) { }
			
		    mTextViewTermsState.setText(buf);
		    
		    mOkButton.setOnClickListener(new View.OnClickListener(){
	        	@Override
	        	public void onClick(View v){
	        		// The state is saved before acceptClick, so the listener can read the stored
	        		// acceptance right away.
	        		if(checkConfirmationValidity()){
	        			saveTermsConditions();
	        			// 사용자가 이용약관 동의를 했음.
	        			listener.acceptClick();
	        			DialogUserTerms.this.dismiss();
	        		}else{
	        			Toast.makeText(DialogUserTerms.this.getContext(), "동의하시면 체크를, 동의하지 않으시면 취소를 눌러주세요.", Toast.LENGTH_LONG).show();
	        		}
	        	}
	        });
		    
		    // Cancel Button
	        mCancelButton.setOnClickListener(new View.OnClickListener(){
	        	@Override
	        	public void onClick(View v){
	        		// Declining ends the whole process without writing any state or calling the
	        		// listener.
	        		System.exit(0);
	        	}
	        });
	}
    
    @Override
	public void onBackPressed() {
        // Same quit confirmation as the password dialog; the terms dialog stays open if the user
        // cancels the alert.
        new AlertDialog.Builder(this.ctx)
        .setTitle(this.ctx.getResources().getString(R.string.title_quit))
        .setMessage(this.ctx.getResources().getString(R.string.dialog_quit))
        .setPositiveButton(this.ctx.getResources().getString(R.string.confirm), 
                            new DialogInterface.OnClickListener() {
            @Override
                     public void onClick(DialogInterface di, int i) {
                      System.exit(0);
            }
         }).setNegativeButton(this.ctx.getResources().getString(R.string.cancel), null).show();
	}
    
    // 체크박스 상태로 이용약관 동의 여부를 확인한다.
    private boolean checkConfirmationValidity(){
    	// Also updates mTermsState, which saveTermsConditions writes. Saving only follows a true
    	// result here, so the stored value is always true.
    	if(mCheckBoxTermsState.isChecked()){
    		mTermsState = true;
    		return true;
    	}else{
    		mTermsState = false;
    		return false;
    	}
    	
    }
    
    private void saveTermsConditions(){
    	CommonAppInfo.getInstance().saveTermsConditionsState(getContext(), mTermsState);
    }
    
}
