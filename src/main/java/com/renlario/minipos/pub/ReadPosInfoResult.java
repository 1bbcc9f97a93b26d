/*
 * Serial number, init status, version and customInfo returned by ReadPosInfo.
 */
package com.renlario.minipos.pub;

public class ReadPosInfoResult extends BluetoothCommResult
{
	public String sn;
	public BluetoothCommEnum.POSSTATUS initStatus;
	public String posVer;
	public String customInfo;
}
