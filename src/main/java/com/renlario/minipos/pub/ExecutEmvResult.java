/*
 * Collects each ExecutEmv step's result. After a rejected start, tracksResult stays null and
 * emvResult is false.
 */
package com.renlario.minipos.pub;

public class ExecutEmvResult extends BluetoothCommResult
{
	public boolean emvResult;
	public StartEmvResult startResult;
	public EmvTracksResult tracksResult;
	public GetEmvDataResult dataResult;
	public InputPinResult pinResult;
}
