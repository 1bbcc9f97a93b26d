/*
 * Key outcome, PIN digit count and an eight-byte PIN block from InputPin.
 */
package com.renlario.minipos.pub;

public class InputPinResult extends BluetoothCommResult
{
	public BluetoothCommEnum.POSKEYTYPE keyType;
	public int pwdLen;
	public byte[] pinBlock = new byte[8];
}
