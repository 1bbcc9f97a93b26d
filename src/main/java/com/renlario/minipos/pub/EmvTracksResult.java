/*
 * PAN, track 2 data, expiry and sequence number from ExecutEmv; each starts empty.
 */
package com.renlario.minipos.pub;

public class EmvTracksResult extends BluetoothCommResult
{
	public String pan = "";
	public String Track2 = "";
	public String expridDate = "";
	public String panserial = "";
}
