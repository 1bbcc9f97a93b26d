package com.renlario.minipos.bluetooth;

import android.os.Build;

public class PhoneDevicesInfo {

	/**
	 * Before API 10 there is no public insecure service-record socket, so the hidden fixed-channel
	 * call is used there.
	 */
	public static boolean shouldUseFixChannel() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1;
	}

	/**
	 * From API 10 on the secure service-record socket is used.
	 */
	public static boolean shouldUseSecure() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
	}
}
