/*
 * loadResult reports the LoadWorkKey outcome, separately from commResult.
 */
package com.renlario.minipos.pub;

public class LoadWorkKeyResult extends BluetoothCommResult
{
	public boolean loadResult;
}
