/*
 * loadResult reports the LoadKek outcome, separately from commResult.
 */
package com.renlario.minipos.pub;

public class LoadKekResult extends BluetoothCommResult
{
	public boolean loadResult;
}
