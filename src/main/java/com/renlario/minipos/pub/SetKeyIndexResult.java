/*
 * setResult reports whether SetKeyIndex took, separately from commResult.
 */
package com.renlario.minipos.pub;

public class SetKeyIndexResult extends BluetoothCommResult
{
	public boolean setResult;
}
