/*
 * Declares native calls to build and parse messages and read a version, from a library loaded at
 * class initialization.
 */
package com.renlario.minipos;

public class XnSDKJNI {
	public native static int _CreateMessage(int version, byte isCRC, byte[] bytes, int src, byte[] out);

	public native static String _ParseMessage(byte[] src);

	public native static String _GetVersion();
	static
	{
		System.loadLibrary("XnMiniPosSdk");
	}
}
