/*
 * A result that adds an eight-byte array, preallocated and zero-filled, to the inherited status.
 */
package com.renlario.minipos.pub;

public class CalMacResult extends BluetoothCommResult
{
	public byte[] macvalue = new byte[8];
}
