/*
 * loadResult reports the LoadMainKey outcome, separately from commResult.
 */
package com.renlario.minipos.pub;

public class LoadMainKeyResult extends BluetoothCommResult
{
	public boolean loadResult;
}
