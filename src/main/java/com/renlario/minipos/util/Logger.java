/*
 * Forwards messages to android.util.Log at info, debug, error or verbose level, prefixing every
 * tag with _PRE, and logs nothing unless DEBUG is true.
 */
package com.renlario.minipos.util;

import android.util.Log;

public class Logger {

	public static final boolean DEBUG = true;
	/**
	 * For example, tag "Cart" is logged as "MiniPOS_Cart".
	 */
	public static final String _PRE = "MiniPOS_";

	public static void i(String aTag, String aMsg) {
		if (DEBUG) {
			Log.i(_PRE + aTag, aMsg);
		}
	}
	
	public static void d(String aTag, String aMsg) {
		if (DEBUG) {
			Log.d(_PRE + aTag, aMsg);
		}
	}

	public static void e(String aTag, String aMsg) {
		if (DEBUG) {
			Log.e(_PRE + aTag, aMsg);
		}
	}
	
	public static void v(String aTag, String aMsg) {
		if (DEBUG) {
			Log.v(_PRE + aTag, aMsg);
		}
	}

}
