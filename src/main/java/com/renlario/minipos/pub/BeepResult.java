/*
 * A result type that adds no fields to the inherited status.
 */
package com.renlario.minipos.pub;

public class BeepResult extends BluetoothCommResult{
}
