/*
 * cardType reports MAGCARD, ICCARD, or USERCACEL when no card arrived in time.
 */
package com.renlario.minipos.pub;

public class OpenCardReaderResult extends BluetoothCommResult
{
	public BluetoothCommEnum.SWIPECARDTYPE cardType;
}
