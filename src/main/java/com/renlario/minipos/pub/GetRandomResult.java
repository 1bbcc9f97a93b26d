/*
 * randomNum starts as eight zero bytes until the reply fills it.
 */
package com.renlario.minipos.pub;

public class GetRandomResult extends BluetoothCommResult
{
	public byte[] randomNum = new byte[8];
}
