/*
 * A result that adds an EMVDEALONLINERSP value to the inherited status.
 */
package com.renlario.minipos.pub;

public class EmvDealOnlineRspResult extends BluetoothCommResult
{
	public BluetoothCommEnum.EMVDEALONLINERSP authResult;
}
