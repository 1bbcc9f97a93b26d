/*
 * Tests Misc's TLV and length-prefix helpers directly, without a terminal: three TLVs with one-
 * and two-byte tags and short, 0x81 and 0x82 length forms are packed and unpacked, and lengths are
 * written as two BCD bytes.
 */
package com.renlario.minipos.pub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class MiscTest {

	@Test
	public void tlvsWithTwoByteTagsAndLongLengthsRoundTrip() {
		byte[] buff = new byte[1024];
		int len = Misc.packTlv(buff, 0, EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN, 2, new byte[6], 6);
		// 9F02 is a two-byte tag, then one length byte and 6 data bytes, which makes 9.
		assertEquals(9, len);
		len += Misc.packTlv(buff, len, EmvTagDef.EMV_TAG_5A_IC_PAN, 1, new byte[200], 200);
		// The second TLV starts at 9. Its 200-byte value needs the 0x81 form, so byte 10 is 0x81
		// and byte 11 holds 200.
		assertEquals((byte) 0x81, buff[10]);
		len += Misc.packTlv(buff, len, EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA, 2, new byte[300], 300);
		// The second TLV ends at 9 + 1 + 2 + 200 = 212. 9F10 takes bytes 212 and 213, and 300
		// (0x012C) needs the 0x82 form in bytes 214 to 216.
		assertArrayEquals(new byte[] { (byte) 0x82, 0x01, 0x2C }, Arrays.copyOfRange(buff, 214, 217));
		Vector<GetEmvDataResult.Tlv> tlvs = new Vector<GetEmvDataResult.Tlv>();
		assertEquals(3, Misc.unPackTlv(tlvs, buff, len));
		assertArrayEquals(EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA, tlvs.get(2).tag);
		assertEquals(300, tlvs.get(2).dataLen);
		tlvs.clear();
		// One byte short, the third TLV is incomplete, so only the first two are counted.
		assertEquals(2, Misc.unPackTlv(tlvs, buff, len - 1));
	}

	@Test
	public void lengthPrefixIsTwoBcdBytes() {
		byte[] data = new byte[1234];
		byte[] ll = Misc.byte2LLxx(data);
		// 1234 is written as BCD 0x12 0x34, not as the binary 0x04D2.
		assertArrayEquals(new byte[] { 0x12, 0x34 }, Arrays.copyOf(ll, 2));
		assertEquals(1234, Misc.LLxx2Byte(ll, false).length);
		assertArrayEquals("abcdef".getBytes(), Misc.LLxx2Byte(Misc.Str2LLxx("abcdef"), false));
		// One byte cannot hold the two-byte prefix, so the result is null.
		assertNull(Misc.LLxx2Byte(new byte[1], false));
		// Padding 1234 with '0' on the left to 12 characters gives 000000001234. Packed two digits
		// per byte, that is six bytes.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0x12, 0x34 }, Misc.asc2hex(Misc.fillstr("1234", "0", 12, 0), 0, 12, 0));
	}
}
