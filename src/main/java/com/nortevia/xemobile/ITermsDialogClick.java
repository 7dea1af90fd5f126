/*
 * Callback that DialogUserTerms calls once the user accepts and acceptance is saved.
 */
package com.nortevia.xemobile;

public interface ITermsDialogClick {
	 public void acceptClick();
}
