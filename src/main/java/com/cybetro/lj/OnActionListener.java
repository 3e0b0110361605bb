package com.cybetro.lj;

/**
 * Told by BrowserBase of its web view's progress; action is one of BrowserBaseActionCodes.
 */
public interface OnActionListener {
	void complete(int action);
}
