package com.renlario.minipos.util;

import java.util.List;
import java.util.Map;

public class XnUtils {

	/**
	 * Every value is kept as a byte array, so a byte or a string put here can be read back with
	 * getBytes, and bytes put here can be read back with getString.
	 */
	public static void putByte(Map<String, Object> map, String key, byte value) {
		map.put(key, new byte[] { value });
	}

	public static void putBytes(Map<String, Object> map, String key, byte[] value) {
		map.put(key, value);
	}

	public static void putString(Map<String, Object> map, String key, String value) {
		map.put(key, value.getBytes());
	}

	/**
	 * The first byte of the value; a missing or empty value reads as 0.
	 */
	public static byte getByte(Map<String, Object> map, String key) {
		byte[] value = getBytes(map, key);
		return (value == null || value.length == 0) ? 0 : value[0];
	}

	/**
	 * A missing key reads as null.
	 */
	public static byte[] getBytes(Map<String, Object> map, String key) {
		return (byte[]) map.get(key);
	}

	public static String getString(Map<String, Object> map, String key) {
		byte[] value = getBytes(map, key);
		return value == null ? null : new String(value);
	}

	/**
	 * Joins the arrays in list order.
	 */
	public static byte[] streamCopy(List<byte[]> srcArrays) {
		int len = 0;
		for (byte[] src : srcArrays) {
			len += src.length;
		}
		byte[] dest = new byte[len];
		int pos = 0;
		for (byte[] src : srcArrays) {
			System.arraycopy(src, 0, dest, pos, src.length);
			pos += src.length;
		}
		return dest;
	}

	/**
	 * The first len bytes as hex pairs separated by spaces, for logging.
	 */
	public static String printHex(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(String.format("%02X ", data[i] & 0xFF));
		}
		return sb.toString().trim();
	}

	/**
	 * The first len bytes as hex digits with no separator, so 0x01 0x23 gives "0123".
	 */
	public static String bytes2Hex(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}
}
