/*
 * Keys from ICPublicKeyManage, e.g. READLIST of 7+8 bytes gives 15.
 */
package com.renlario.minipos.pub;

public class ICPublicKeyResult extends BluetoothCommResult
{
	public int publicKeyLen;
	public byte[] publicKey;
}
