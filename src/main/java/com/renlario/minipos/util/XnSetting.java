/*
 * Holds one mutable static byte, ID, shared process-wide and starting at 0.
 */
package com.renlario.minipos.util;

public class XnSetting {

	public static byte ID = 0;
}
