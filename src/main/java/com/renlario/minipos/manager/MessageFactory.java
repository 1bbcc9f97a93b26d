/*
 * Builds command frames for a card, PIN and key terminal and turns its replies into a key-value
 * map passed to a callback. createPacket writes a header, a BCD length, a two-byte command pair
 * chosen by the command code, the device ID, the payload, an ETX byte and an XOR check byte.
 * parseMessage reads the two ASCII status bytes, cuts out the reply payload and dispatches on the
 * same command code to a handler. The handler writes named fields into the shared static
 * resultMap. byteAt, getBytes and getLen bound every read, so a short reply gives zeros or
 * shortened arrays rather than exceptions.
 */
package com.renlario.minipos.manager;

import com.renlario.minipos.util.Logger;
import com.renlario.minipos.util.XnSetting;
import com.renlario.minipos.util.XnUtils;

import java.util.HashMap;
import java.util.Map;

public class MessageFactory {
	
	private static final String TAG = "MessageFactory";
	
	/**
	 * Created again at the start of each parseMessage call and filled by the handlers below, which
	 * write into whichever map the latest call created; before any parseMessage call it is still
	 * null.
	 */
	private static Map<String, Object> resultMap;
	
	/**
	 * Gives 0 instead of throwing when index is outside the array, so an empty or short payload
	 * yields zero-valued fields.
	 */
	private static byte byteAt(byte[] data, int index) {
		return (index >= 0 && index < data.length) ? data[index] : 0;
	}
	
	/**
	 * XORs the first length bytes; with length 0 the result is 0.
	 */
	private static byte checkLRC(byte[] buff, int length) {
		byte check_value = 0;
		for (int i = 0; i < length; i++) {
			check_value ^= buff[i];
		}
		return check_value;
	}

	/**
	 * Packs 0..99 into two BCD digits, e.g. 45 gives tens 4 in the high nibble and units 5 in the
	 * low, 0x45; values of 100 or more do not form valid BCD.
	 */
	public static byte Hex2BCD(int a) {
		int t_h = a / 10; // / : 相除，并取整数部分，去除小数部分

		int t_l = a - t_h * 10;
		a = (t_h << 4) + t_l;

		return (byte) (a & 0xff);
	}

	/**
	 * Reverses Hex2BCD: 0x45 gives 4 * 10 + 5 = 45.
	 */
	public static byte BCD2Hex(int a) {
		int t_h = (a & 0xf0) >> 4;
		int t_l = a & 0x0f;

		a = t_h * 10 + t_l;

		return (byte) a;
	}
	
	/**
	 * Fills buffer and returns the frame size, datalen + 10, so buffer must hold at least that
	 * many bytes; an unknown command code returns -1 with only the first five bytes written. The
	 * length field still counts datalen when data is null.
	 */
	public static int createPacket(int cmd, byte[] data, int datalen,
			byte[] buffer) {
		int count = 0;
		int len = 0;
		
		buffer[0] = 0x58; // X
		buffer[1] = 0x4E; // N
		// Counts the two command bytes, the ID byte, the payload and the ETX. It is split into
		// hundreds and remainder, each written as BCD, e.g. datalen 120 gives 124, written as 0x01
		// then 0x24; beyond 9999 it no longer fits.
		int dlen = datalen + 4;
		buffer[2] = Hex2BCD((dlen / 100) & 0xff);
		buffer[3] = Hex2BCD((dlen % 100) & 0xff);
		buffer[4] = '/';
		
		count = 5;

		// Several codes share a first byte, such as 0x1C for the IC card steps and 0x1D for device
		// control, and differ only in the second.
		switch (cmd) {			
		case XnSDKManager.DOWNLOAD_KEK:
			buffer[count++] = ':';
			buffer[count++] = 0x21;
			break;
		case XnSDKManager.DOWNLOAD_MKEY:
			buffer[count++] = ':';
			buffer[count++] = 0x22;
			break;
		case XnSDKManager.DOWNLOAD_WKEY:
			buffer[count++] = ':';
			buffer[count++] = 0x23;
			break;
		case XnSDKManager.SELECT_KEY:
			buffer[count++] = ':';
			buffer[count++] = 0x24;
			break;
		case XnSDKManager.INPUT_PASSWORD:
			buffer[count++] = 0x1A;
			buffer[count++] = 0x21;
			break;
		case XnSDKManager.CALC_MAC:
			buffer[count++] = 0x1A;
			buffer[count++] = 0x22;
			break;
		case XnSDKManager.MAGNETIC_OPEN:
			buffer[count++] = (byte) 0xD1;
			buffer[count++] = 0x21;
			break;
		case XnSDKManager.MAGNETIC_READ:
			buffer[count++] = (byte) 0xD1;
			buffer[count++] = 0x22;
			break;
		case XnSDKManager.SET_ICCARD_PUBKEY:
			buffer[count++] = 0x1C;
			buffer[count++] = 0x01;
			break;
		case XnSDKManager.SET_AID_PARAMS:
			buffer[count++] = 0x1C;
			buffer[count++] = 0x02;
			break;
		case XnSDKManager.SET_ICCARD_TRADE_ATTR:
			buffer[count++] = 0x1C;
			buffer[count++] = 0x03;
			break;
		case XnSDKManager.GET_ICCARD_TRADE_DATA:
			buffer[count++] = 0x1C;
			buffer[count++] = 0x04;
			break;
		case XnSDKManager.EXEC_ICCARD_STD:
			buffer[count++] = 0x1C;
			buffer[count++] = 0x05;
			break;
		case XnSDKManager.EXEC_ICCARD_SECOND_AUTHORIZATION:
			buffer[count++] = 0x1C;
			buffer[count++] = 0x06;
			break;
		case XnSDKManager.END_ICCARD_STD:
			buffer[count++] = 0x1C;
			buffer[count++] = 0x07;
			break;
		case XnSDKManager.GET_DEVINFO:
			buffer[count++] = (byte) 0xF1;
			buffer[count++] = 0x01;
			break;
		case XnSDKManager.GET_RANDOM:
			buffer[count++] = (byte) 0xF1;
			buffer[count++] = 0x02;
			break;
		case XnSDKManager.SET_MTCODE:
			buffer[count++] = (byte) 0xF2;
			buffer[count++] = 0x01;
			break;
		case XnSDKManager.GET_MTCODE:
			buffer[count++] = (byte) 0xF2;
			buffer[count++] = 0x02;
			break;
		case XnSDKManager.BEEP:
			buffer[count++] = 0x1D;
			buffer[count++] = 0x01;
			break;
		case XnSDKManager.SET_DATETIME:
			buffer[count++] = 0x1D;
			buffer[count++] = 0x04;
			break;
		case XnSDKManager.GET_DATETIME:
			buffer[count++] = 0x1D;
			buffer[count++] = 0x05;
			break;
		case XnSDKManager.RESET:
			buffer[count++] = 0x1D;
			buffer[count++] = 0x08;
			break;
		case XnSDKManager.SHUTDOWN:
			buffer[count++] = 0x1D;
			buffer[count++] = 0x0B;
			break;
		case XnSDKManager.UPDATE:
			buffer[count++] = 0x1D;
			buffer[count++] = 0x09;
			break;

		default:
			return -1;
		}
		
		buffer[count++] = XnSetting.ID;
		if (data != null) {
			for (int i = 0; i < datalen; i++) {
				buffer[count++] = data[i];
			}
		}
		
		buffer[count++] = 0x03;
		
		// The check byte covers the span from the length field through the 0x03 ETX, leaving out
		// the two header bytes, hence count - 2 bytes starting at index 2.
		byte[] lrcdata = new byte[count - 2];			// 从长度字段拷贝到etx
		for (int i = 2; i < count; i++) {
			lrcdata[len++] = buffer[i];
		}
				
		byte lrc = checkLRC(lrcdata, len);
		buffer[count++] = lrc;
		
		Logger.d(TAG, "-->>createPacket : " + XnUtils.printHex(buffer, count));

		return count;
	}
	
	/**
	 * Status is read from bytes 8 and 9 as ASCII digits, and callback gets the map once on both
	 * the failure and success paths.
	 */
	public static void parseMessage(int cmd, byte[] src, int len, final XnSDKManager.DataCallback callback){
		Logger.i(TAG, "ParseMessage : " + XnUtils.printHex(src, len));
		
		resultMap = new HashMap<String, Object>();
		// 状态码 "00" 表示成功，其余映射为错误码
		byte status0 = byteAt(src, 8);
		byte status1 = byteAt(src, 9);
		if(status0 == '0' && status1 == '0'){
			XnUtils.putByte(resultMap, "result", (byte) XnSDKManager.RESULT_OK);
		}else{
			// On failure only the second status character chooses the code, so a value not listed,
			// such as '8' or '0' after a non-'0' first byte, leaves the map with no "result" entry
			// at all.
			if(status1 == '1'){
				XnUtils.putByte(resultMap, "result", (byte) XnSDKManager.RESULT_CMD_NOT_SUPPORT);
			}else if(status1 == '2'){
				XnUtils.putByte(resultMap, "result", (byte) XnSDKManager.RESULT_PARAMS);
			}else if(status1 == '3'){
				XnUtils.putByte(resultMap, "result", (byte) XnSDKManager.RESULT_DATALEN);
			}else if(status1 == '4'  || status1 == '5' || status1 == '6'){
				XnUtils.putByte(resultMap, "result", (byte) XnSDKManager.RESULT_OTHER_ERRORS);
			}else if(status1 == '7'){
				XnUtils.putByte(resultMap, "result", (byte) XnSDKManager.RESULT_TIMEOUT);

			}
			
			callback.onDataAvaiable(resultMap);
			
			return;
		}

		// The payload runs from src[10] up to the last two of the first len bytes, which in a
		// frame built by createPacket are the ETX and check byte. Capping end at src.length + 2
		// keeps the copy inside src when len is too large. For example, len 14 gives src[10] and
		// src[11], and len 12 or less gives an empty payload.
		int end = Math.min(len, src.length + 2);
		byte[] data = new byte[Math.max(end - 12, 0)];
		for(int i = 10; i < end - 2; i++){
			data[i - 10] = src[i];
		}
		
		int dlen = data.length;
		
		// Codes with no case here, such as BEEP, SET_DATETIME or SHUTDOWN, give a map holding only
		// "result".
		switch(cmd){
		case XnSDKManager.DOWNLOAD_KEK:
			DownloadKEK(data, dlen);
			break;
		case XnSDKManager.DOWNLOAD_MKEY:
			Logger.i("XnSDKManager", "XnSDKManager.DOWNLOAD_MKEY" + String.valueOf(byteAt(data, 0)));
			DownloadMKEY(data, dlen);
			break;
		case XnSDKManager.DOWNLOAD_WKEY:
			DownloadWKEY(data, dlen);
			break;
		case XnSDKManager.SELECT_KEY:
			SelectKEY(data, dlen);
			break;
		case XnSDKManager.INPUT_PASSWORD:
			InputPassword(data, dlen);
			break;
		case XnSDKManager.CALC_MAC:
			CalcMAC(data, dlen);
			break;
		case XnSDKManager.MAGNETIC_OPEN:
			OpenMagnetic(data, dlen);
			break;
		case XnSDKManager.MAGNETIC_READ:
			ReadMagnetic(data, dlen);
			break;
		case XnSDKManager.SET_ICCARD_PUBKEY:
			SetIccardPubKey(data, dlen);
			break;
		case XnSDKManager.SET_AID_PARAMS:
			setAidParams(data, dlen);
			break;
		case XnSDKManager.GET_ICCARD_TRADE_DATA:
			GetIccardTradeData(data, dlen);
			break;
		case XnSDKManager.EXEC_ICCARD_STD:
			ExecIccardStandard(data, dlen);
			break;
		case XnSDKManager.EXEC_ICCARD_SECOND_AUTHORIZATION:
			ExecIccard2Auth(data, dlen);
			break;
		case XnSDKManager.GET_DEVINFO:
			GetDeviceInfo(data, dlen);
			break;
		case XnSDKManager.GET_RANDOM:
			GetRandom(data, dlen);
			break;
		case XnSDKManager.GET_MTCODE:
			GetMTCode(data, dlen);
			break;
		case XnSDKManager.GET_DATETIME:
			GetDatetime(data, dlen);
			break;
		case XnSDKManager.RESET:
			Reset(data, dlen);
			break;
		case XnSDKManager.UPDATE:
			Update(data, dlen);
			break;
		}
		
		callback.onDataAvaiable(resultMap);
	}
	
	/**
	 * Copies up to len bytes from offset into a new array, trimmed to what remains. A negative
	 * argument or an offset past the end gives an empty array, and an offset equal to data.length
	 * gives an empty array too.
	 */
	private static byte[] getBytes(byte[] data, int offset, int len){
		if(offset < 0 || len < 0 || offset > data.length){
			return new byte[0];
		}
		if(len > data.length - offset){
			len = data.length - offset;
		}
		
		if(len == 2 && data[offset] == 0 && data[offset + 1] == 0){
			byte[] content = new byte[2];
			content[0] = 0;
			content[1] = 0;
			
			return content;
		}
		
		int count = 0;
		byte[] content = new byte[len];
		
		for(int i = offset; i < offset + len; i++){
			content[count++] = data[i];
		}
		
		return content;
	}
	
	/**
	 * Returns the size of a field with a two-byte length prefix, counting the prefix itself. The
	 * hex text of the two bytes is parsed as decimal, so the prefix is read as BCD digits: 0x00
	 * 0x16 gives 16 + 2 = 18. The result is 0 when fewer than two bytes remain or the text is not
	 * decimal, 2 for a zero prefix, and never more than the bytes left.
	 */
	private static int getLen(byte[] data, int offset){
		int len = 0;
		
		if(offset < 0 || offset + 1 >= data.length){
			return 0;
		}
		
		if(data[offset] == 0 && data[offset + 1] == 0){
			return 2;
		}
		
		byte[] b_len = new byte[2];
		b_len[0] = data[offset];
		b_len[1] = data[offset + 1];
		
		try {
			len = Integer.parseInt(XnUtils.bytes2Hex(b_len, 2)) + 2;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(len > data.length - offset){
			len = data.length - offset;
		}
		
		return len;
	}
	
	
	public static void DownloadKEK(byte[] data, int len){
		XnUtils.putByte(resultMap, "rval", byteAt(data, 0));
	}
	
	public static void DownloadMKEY(byte[] data, int len){
		XnUtils.putByte(resultMap, "rval", byteAt(data, 0));
	}
	
	public static void DownloadWKEY(byte[] data, int len){
		XnUtils.putByte(resultMap, "rval", byteAt(data, 0));
	}
	
	public static void SelectKEY(byte[] data, int len){
		XnUtils.putByte(resultMap, "rval", byteAt(data, 0));
	}
	
	/**
	 * Key byte at 0, entered PIN length at 1, then an 8-byte encrypted block from 2.
	 */
	public static void InputPassword(byte[] data, int len){
		XnUtils.putByte(resultMap, "rkey", byteAt(data, 0));
		XnUtils.putByte(resultMap, "pwd_len", byteAt(data, 1));
		XnUtils.putBytes(resultMap, "encry_pinblock", getBytes(data, 2, 8));
	}
	
	public static void CalcMAC(byte[] data, int len){
		XnUtils.putBytes(resultMap, "mac_value", getBytes(data, 0, len));
	}
	
	public static void PinEncrypt(byte[] data, int len){
		XnUtils.putBytes(resultMap, "encry_pinblock", getBytes(data, 0, len));
	}
	
	public static void OpenMagnetic(byte[] data, int len){
		XnUtils.putByte(resultMap, "card_resp_rmode", byteAt(data, 0));
	}
	
	/**
	 * The account and track data arrays keep their two-byte length prefixes, because getLen counts
	 * them. Later offsets shift with the account size; an 18-byte account field puts atime at 19,
	 * serv_code at 21, the track length bytes at 24 and 25, and track 2 data from 26.
	 */
	public static void ReadMagnetic(byte[] data, int len){
		XnUtils.putByte(resultMap, "card_resp_rmode", byteAt(data, 0));
		int l_account = getLen(data, 1);
		XnUtils.putBytes(resultMap, "maccount", getBytes(data, 1, l_account));
		XnUtils.putBytes(resultMap, "atime", getBytes(data, l_account + 1, 2));
		XnUtils.putBytes(resultMap, "serv_code", getBytes(data, l_account + 3, 3));
		XnUtils.putByte(resultMap, "track2_len", byteAt(data, l_account + 6));
		XnUtils.putByte(resultMap, "track3_len", byteAt(data, l_account + 7));
		
		int l_track2_data = getLen(data, l_account + 8);
		XnUtils.putBytes(resultMap, "track2_encrypt_data", getBytes(data, l_account + 8, l_track2_data));
		
		// A zero track-3 length byte stores a one-space string instead of bytes, so this key's
		// value type depends on the reply.
		if(byteAt(data, l_account + 7) == 0){
			XnUtils.putString(resultMap, "track3_encrypt_data", " ");
		}else{
			int l_track3_data = getLen(data, l_account + 8 + l_track2_data);
			XnUtils.putBytes(resultMap, "track3_encrypt_data", getBytes(data, l_account + 8 + l_track2_data, l_track3_data));
		}
	}
	
	/**
	 * Stores the whole payload under one key without splitting it.
	 */
	public static void SetIccardPubKey(byte[] data, int len){
		XnUtils.putBytes(resultMap, "resp_pkey_info", data);
	}
	
	public static void setAidParams(byte[] data, int len){
		XnUtils.putBytes(resultMap, "resp_aid_info", data);
	}
	
	public static void GetIccardTradeData(byte[] data, int len){
		XnUtils.putBytes(resultMap, "resp_trade_data", data);
	}
	
	/**
	 * Two single-byte flags at positions 0 and 1.
	 */
	public static void ExecIccardStandard(byte[] data, int len){
		XnUtils.putByte(resultMap, "exec_result", byteAt(data, 0));
		XnUtils.putByte(resultMap, "online_pin_input", byteAt(data, 1));
	}
	
	public static void ExecIccard2Auth(byte[] data, int len){
		XnUtils.putByte(resultMap, "2auth_result", byteAt(data, 0));
	}

	/**
	 * A 15-byte serial and a status byte at 15 come first, then two length-prefixed fields back to
	 * back. A ver prefix of 10 makes l_ver 12, so vinfo starts at 28.
	 */
	public static void GetDeviceInfo(byte[] data, int len){
		XnUtils.putBytes(resultMap, "sn", getBytes(data, 0, 15));
		XnUtils.putByte(resultMap, "init_status", byteAt(data, 15));
		
		int l_ver = getLen(data, 16);
		XnUtils.putBytes(resultMap, "ver", getBytes(data, 16, l_ver));
		
		int l_vinfo = getLen(data, 16 + l_ver);
		XnUtils.putBytes(resultMap, "vinfo", getBytes(data, 16 + l_ver, l_vinfo));
	}

	public static void GetRandom(byte[] data, int len){
		XnUtils.putBytes(resultMap, "random", data);
	}
	
	public static void GetDatetime(byte[] data, int len){
		XnUtils.putBytes(resultMap, "datetime", data);
	}
	
	/**
	 * Fixed widths of 15 and 8 bytes; a shorter payload yields shorter or empty arrays.
	 */
	public static void GetMTCode(byte[] data, int len){
		XnUtils.putBytes(resultMap, "mcode", getBytes(data, 0, 15));
		XnUtils.putBytes(resultMap, "tcode", getBytes(data, 15, 8));
	}
	
	public static void Reset(byte[] data, int len){
		XnUtils.putByte(resultMap, "reset_status", byteAt(data, 0));
	}
	
	/**
	 * Status byte at 0, a 2-byte code from 1, and a 20-byte checksum from 3 through 22.
	 */
	public static void Update(byte[] data, int len){
		XnUtils.putByte(resultMap, "resp_status", byteAt(data, 0));
		XnUtils.putBytes(resultMap, "resp_code", getBytes(data, 1, 2));
		XnUtils.putBytes(resultMap, "update_checksum", getBytes(data, 3, 20));
	}
}
