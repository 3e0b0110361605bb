/*
 * Fixed, distinct integer codes for the login, settings, lists, post and new-post flows.
 */
package com.cybetro.lj;

public class RequestCode {
	public static final int LOGIN = 0;
	public static final int SETTINGS = 1;
	public static final int LISTS = 2;
	public static final int POST = 3;
	public static final int NEW_POST = 4;
}
