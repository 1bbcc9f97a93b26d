package com.renlario.minipos.pub;

import java.util.Vector;

public class GetEmvDataResult extends BluetoothCommResult
{
	public int tlvLen;
	public byte[] tlvData;
	/**
	 * The reply's TLVs, decoded in the order they came.
	 */
	public Vector<Tlv> tlvVector = new Vector<Tlv>();

	public static class Tlv
	{
		public byte[] tag;
		public byte[] data;
		public int dataLen;
	}
}
