/*
 * Has no fields of its own; EndEmv reports only commResult.
 */
package com.renlario.minipos.pub;

public class EndEmvResult extends BluetoothCommResult
{
}
