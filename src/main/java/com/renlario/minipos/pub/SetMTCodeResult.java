/*
 * Has no fields of its own; only the shared commResult is reported.
 */
package com.renlario.minipos.pub;

public class SetMTCodeResult extends BluetoothCommResult
{
}
