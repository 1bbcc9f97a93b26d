package com.renlario.minipos.pub;

import java.util.List;

public class Misc {

	/**
	 * The string's bytes behind a two-byte BCD length, so "abc" gives 00 03 'a' 'b' 'c'.
	 */
	public static byte[] Str2LLxx(String str) {
		return byte2LLxx(str.getBytes());
	}

	public static byte[] byte2LLxx(byte[] data) {
		return byte2LLxx(data, data.length);
	}

	/**
	 * The first len bytes of data behind a two-byte BCD length (0..9999).
	 */
	public static byte[] byte2LLxx(byte[] data, int len) {
		byte[] out = new byte[len + 2];
		out[0] = (byte) (((len / 1000) % 10) << 4 | (len / 100) % 10);
		out[1] = (byte) (((len / 10) % 10) << 4 | len % 10);
		System.arraycopy(data, 0, out, 2, len);
		return out;
	}

	/**
	 * Strips the two-byte BCD length prefix and returns the bytes it counts, clamped to what is
	 * there. Null when there is no prefix. Every caller passes false for bBinLen, and only the BCD
	 * prefix is read.
	 */
	public static byte[] LLxx2Byte(byte[] data, boolean bBinLen) {
		if (data == null || data.length < 2) {
			return null;
		}
		int len = ((data[0] >> 4) & 0x0F) * 1000 + (data[0] & 0x0F) * 100
				+ ((data[1] >> 4) & 0x0F) * 10 + (data[1] & 0x0F);
		len = Math.min(len, data.length - 2);
		byte[] out = new byte[len];
		System.arraycopy(data, 2, out, 0, len);
		return out;
	}

	/**
	 * Renders the first len hex digits of hex in upper case, from the first nibble (mode 0, the
	 * only mode callers pass).
	 */
	public static String hex2asc(byte[] hex, int len, int mode) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			int b = hex[i / 2] & 0xFF;
			sb.append(Character.toUpperCase(Character.forDigit(i % 2 == 0 ? b >> 4 : b & 0x0F, 16)));
		}
		return sb.toString();
	}

	/**
	 * Packs len hex digits of asc, from offset, two to a byte: "000000001234" gives 00 00 00 00
	 * 12 34. An odd len leaves the last nibble 0 (mode 0, the only mode callers pass).
	 */
	public static byte[] asc2hex(String asc, int offset, int len, int mode) {
		byte[] out = new byte[(len + 1) / 2];
		for (int i = 0; i < len; i++) {
			int n = Character.digit(asc.charAt(offset + i), 16);
			out[i / 2] |= (byte) (i % 2 == 0 ? n << 4 : n);
		}
		return out;
	}

	/**
	 * Pads src with fill to len characters: mode 0 on the left, any other mode on the right.
	 * A longer src is returned as it is.
	 */
	public static String fillstr(String src, String fill, int len, int mode) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() + src.length() < len) {
			sb.append(fill);
		}
		return mode == 0 ? sb + src : src + sb;
	}

	/**
	 * Writes tag, a BER length (one byte below 0x80, else 0x81 or 0x82 and the length) and value
	 * into buff at offset, and returns the number of bytes written.
	 */
	public static int packTlv(byte[] buff, int offset, byte[] tag, int tagLen,
			byte[] value, int valueLen) {
		int pos = offset;
		System.arraycopy(tag, 0, buff, pos, tagLen);
		pos += tagLen;
		if (valueLen > 0xFF) {
			buff[pos++] = (byte) 0x82;
			buff[pos++] = (byte) (valueLen >> 8);
		} else if (valueLen >= 0x80) {
			buff[pos++] = (byte) 0x81;
		}
		buff[pos++] = (byte) valueLen;
		System.arraycopy(value, 0, buff, pos, valueLen);
		pos += valueLen;
		return pos - offset;
	}

	/**
	 * Decodes the BER-TLVs in the first len bytes of data into tlvVector and returns how many it
	 * added. A tag whose first byte ends in 1F goes on while its bytes have the high bit set. A
	 * truncated item ends the decoding.
	 */
	public static int unPackTlv(List<GetEmvDataResult.Tlv> tlvVector, byte[] data, int len) {
		int pos = 0;
		int count = 0;
		while (pos < len) {
			int start = pos;
			if ((data[pos++] & 0x1F) == 0x1F) {
				while (pos < len && (data[pos++] & 0x80) != 0) {
				}
			}
			if (pos >= len) {
				break;
			}
			int tagLen = pos - start;
			int valueLen = data[pos++] & 0xFF;
			if (valueLen >= 0x80) {
				int n = valueLen & 0x7F;
				valueLen = 0;
				for (int i = 0; i < n && pos < len; i++) {
					valueLen = (valueLen << 8) | (data[pos++] & 0xFF);
				}
			}
			if (pos + valueLen > len) {
				break;
			}
			GetEmvDataResult.Tlv tlv = new GetEmvDataResult.Tlv();
			tlv.tag = new byte[tagLen];
			System.arraycopy(data, start, tlv.tag, 0, tagLen);
			tlv.dataLen = valueLen;
			tlv.data = new byte[valueLen];
			System.arraycopy(data, pos, tlv.data, 0, valueLen);
			pos += valueLen;
			tlvVector.add(tlv);
			count++;
		}
		return count;
	}

	public static void memcpy(byte[] des, byte[] src, int len) {
		System.arraycopy(src, 0, des, 0, len);
	}

	public static void memcpy(byte[] des, int desOffset, byte[] src, int srcOffset, int len) {
		System.arraycopy(src, srcOffset, des, desOffset, len);
	}

	public static void memset(byte[] des, int offset, int value, int len) {
		for (int i = offset; i < offset + len; i++) {
			des[i] = (byte) value;
		}
	}

	public static int memcmp(byte[] des, byte[] src, int len) {
		return BluetoothControler.memcmp(des, 0, src, 0, len);
	}

	/**
	 * Writes value into len bytes of buff at offset, most significant byte first.
	 */
	public static void Int2ToByte(int value, byte[] buff, int offset, int len) {
		for (int i = 0; i < len; i++) {
			buff[offset + i] = (byte) (value >> (8 * (len - 1 - i)));
		}
	}

	/**
	 * Writes value into len bytes of buff at offset, least significant byte first.
	 */
	public static void Int2ToByteLittleEndian(int value, byte[] buff, int offset, int len) {
		for (int i = 0; i < len; i++) {
			buff[offset + i] = (byte) (value >> (8 * i));
		}
	}

	public static void Sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
