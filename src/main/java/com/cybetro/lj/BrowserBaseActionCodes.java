package com.cybetro.lj;

/**
 * Codes passed to OnActionListener.complete by BrowserBase.
 */
public class BrowserBaseActionCodes {
    /**
     * When Page finished loading
     */
    public static final int PAGE_FINISHED = 0;
    /**
     * When WebView ready to show (Hide loading progress)
     **/
    public static final int READY_CONTENT = 1;
}
