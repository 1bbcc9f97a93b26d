/*
 * A standalone connection flag holder, not a subclass of BluetoothCommResult.
 */
package com.renlario.minipos.pub;

public class ConnectPosResult
{
	public boolean bConnected;			//是否已连接
}
