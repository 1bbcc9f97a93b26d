/*
 * Holds the terminal's date and time as a string, alongside commResult.
 */
package com.renlario.minipos.pub;

public class GetDateTimeResult extends BluetoothCommResult
{
	public String datetime;
}
