/*
 * Track 2 yields the PAN, a four-digit expiry and three service-code bytes; a missing track 3
 * gives length 0 and "".
 */
package com.renlario.minipos.pub;

public class ReadMagcardResult extends BluetoothCommResult
{
	public boolean readResult;
	public BluetoothCommEnum.PANMASK panMask;
	public String sPan;
	public String sExpData;
	public byte[] serviceCode = new byte[3];
	public int Track2Len;
	public int Track3Len;
	public String sTrack2;
	public String sTrack3;
}
