/*
 * AID bytes from ICAidManage; aidLen counts them, 8 in CardTest.
 */
package com.renlario.minipos.pub;

public class ICAidResult extends BluetoothCommResult
{
	public int aidLen;
	public byte[] aid;
}
