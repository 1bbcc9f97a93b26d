/*
 * execResult is ACCEPT, ONLINE or REJECT; onlinePinInput was false on an offline accept.
 */
package com.renlario.minipos.pub;

public class StartEmvResult extends BluetoothCommResult
{
	public BluetoothCommEnum.STARTEMVRESULT execResult;
	public boolean onlinePinInput;
}
