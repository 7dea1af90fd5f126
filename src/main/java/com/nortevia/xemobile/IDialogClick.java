/*
 * Callback that receives the password typed into DialogAskPwd when OK is tapped.
 */
package com.nortevia.xemobile;

public interface IDialogClick {
	 public void onOk(String passwd);
}
