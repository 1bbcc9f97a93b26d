/*
 * mcode and tcode; MessageFactoryTest shows 15 and then 8 characters.
 */
package com.renlario.minipos.pub;

public class GetMTCodeResult extends BluetoothCommResult
{
	public String mcode;
	public String tcode;
}
