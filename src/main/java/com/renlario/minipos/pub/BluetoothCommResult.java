/*
 * A base result carrying only a status, which subclasses extend with payload fields.
 */
package com.renlario.minipos.pub;

public class BluetoothCommResult
{
	public BluetoothCommEnum.BLUETOOTHCOMMRET commResult;
}
