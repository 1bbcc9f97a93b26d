/*
 * Static entry points that turn POS terminal operations into Bluetooth requests and typed result
 * objects: card reader open and magnetic read, PIN entry, MAC, key loading, the EMV chip flow,
 * device info, beeps, clock, reset, power, firmware update and connection handling. Most command
 * methods fill a HashMap with XnUtils, send it through CommBlue.blue_comm_prc under an
 * XnSDKManager command code, and map the reply's byte "result" through
 * UpayPub.convertBluetoothCommErr into commResult. Reply fields are parsed only when that byte is
 * 0. ExecutEmv chains StartEmv, GetTracks, GetEmvData, an optional InputPin and EndEmv. The
 * connection methods share state through the BluetoothService instance returned by getInstance.
 */
package com.renlario.minipos.pub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.renlario.minipos.bluetooth.BluetoothService;
import com.renlario.minipos.manager.XnSDKManager;
import com.renlario.minipos.pub.BluetoothCommEnum.BLUETOOTHCOMMRET;
import com.renlario.minipos.pub.BluetoothCommEnum.ECASHPERMIT;
import com.renlario.minipos.pub.BluetoothCommEnum.EMVDEALONLINERSP;
import com.renlario.minipos.pub.BluetoothCommEnum.EMVEXECTYPE;
import com.renlario.minipos.pub.BluetoothCommEnum.FORCEONLINE;
import com.renlario.minipos.pub.BluetoothCommEnum.ICAIDACTION;
import com.renlario.minipos.pub.BluetoothCommEnum.ICPUBLICKEYACTION;
import com.renlario.minipos.pub.BluetoothCommEnum.KEKTYPE;
import com.renlario.minipos.pub.BluetoothCommEnum.KEYINDEX;
import com.renlario.minipos.pub.BluetoothCommEnum.MACALG;
import com.renlario.minipos.pub.BluetoothCommEnum.MAINKEYENCRYPT;
import com.renlario.minipos.pub.BluetoothCommEnum.MAINKEYTYPE;
import com.renlario.minipos.pub.BluetoothCommEnum.OPENCARDTYPE;
import com.renlario.minipos.pub.BluetoothCommEnum.PANMASK;
import com.renlario.minipos.pub.BluetoothCommEnum.POSKEYTYPE;
import com.renlario.minipos.pub.BluetoothCommEnum.POWERACTION;
import com.renlario.minipos.pub.BluetoothCommEnum.READCARDTRACK;
import com.renlario.minipos.pub.BluetoothCommEnum.STARTEMVRESULT;
import com.renlario.minipos.pub.BluetoothCommEnum.SWIPECARDTYPE;
import com.renlario.minipos.pub.BluetoothCommEnum.TRADEDISMODE;
import com.renlario.minipos.pub.BluetoothCommEnum.TRANSTYPE;
import com.renlario.minipos.pub.BluetoothCommEnum.UPDATEERRORCODE;
import com.renlario.minipos.pub.BluetoothCommEnum.WORKKEYTYPE;
import com.renlario.minipos.util.XnUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Set;

/**
 * Holds no fields, so every call builds its own request map and all state lives in the device,
 * CommBlue and the BluetoothService instance.
 */
public class BluetoothControler {

	/**
	 * Shared body of OpenCardReader and OpenCardReaderEx, which differ only in the display mode
	 * they pass. It sends one MAGNETIC_OPEN request and reports which kind of card the user
	 * presented.
	 */
	private static OpenCardReaderResult OpenCardReaderProc(Context context,
			String transType, long amount, int timeout,
			OPENCARDTYPE cardType, String myMsg, TRADEDISMODE bMode) {
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		XnUtils.putByte(adSend, "card_rmode", cardType.toByte());
		// The timeout is narrowed to one byte, so values above 127 keep only their low 8 bits;
		// 200, for example, is sent as bit pattern 0xC8.
		XnUtils.putByte(adSend, "timeout", (byte) timeout);
		XnUtils.putByte(adSend, "trade_dmode", bMode.toByte());
		XnUtils.putBytes(adSend, "trade_type", Misc.Str2LLxx(transType));
		// An amount of 0 is sent as an empty length-prefixed string rather than "0".
		XnUtils.putBytes(adSend, "trade_money",
				Misc.Str2LLxx(amount == 0 ? ("") : String.valueOf(amount)));
		XnUtils.putBytes(adSend, "screen_info", Misc.Str2LLxx(myMsg));

		// This call passes an extra true flag that the other commands in this class do not pass.
		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.MAGNETIC_OPEN, true, adSend);
		int ret = XnUtils.getByte(hm, "result");
		OpenCardReaderResult result = new OpenCardReaderResult();
		result.commResult = UpayPub
				.convertBluetoothCommErr(XnUtils.getByte(hm, "result"));
		// Only a zero result byte has a meaningful card_resp_rmode. On a failure only commResult
		// is set and cardType keeps its default.
		if (ret == 0) {
			int cardMode = XnUtils.getByte(hm, "card_resp_rmode");
			// Maps the device mode byte: 0 cancelled by the user, 1 magnetic stripe, 2 chip card.
			// Any other value leaves cardType unset.
			if (cardMode == 0)
				result.cardType = SWIPECARDTYPE.USERCACEL;
			else if (cardMode == 1)
				result.cardType = SWIPECARDTYPE.MAGCARD;
			else if (cardMode == 2)
				result.cardType = SWIPECARDTYPE.ICCARD;
		}
		return result;
	}

	/**
	 * Same as OpenCardReaderEx with the display mode fixed to TRADEDISTYPE.
	 */
	public static OpenCardReaderResult OpenCardReader(Context context,
			String transType, long amount, int timeout,
			OPENCARDTYPE cardType, String myMsg) {
		return OpenCardReaderProc(context, transType, amount, timeout,
				cardType, myMsg, TRADEDISMODE.TRADEDISTYPE);

	}

	/**
	 * Lets the caller choose the display mode; all other handling is in OpenCardReaderProc.
	 */
	public static OpenCardReaderResult OpenCardReaderEx(Context context,
			String transType, long amount, int timeout,
			OPENCARDTYPE cardType, String myMsg, TRADEDISMODE bMode) {
		return OpenCardReaderProc(context, transType, amount, timeout,
				cardType, myMsg, bMode);

	}

	/**
	 * Reads the swiped magnetic card after OpenCardReader reported MAGCARD. The requested tracks
	 * and PAN mask mode are sent as single bytes.
	 */
	public static ReadMagcardResult ReadMagcard(Context context,
			READCARDTRACK track, PANMASK panMask) {
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		XnUtils.putByte(adSend, "track_rmode", track.toByte());
		XnUtils.putByte(adSend, "maccount_mask", panMask.toByte());
		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.MAGNETIC_READ, adSend);
		byte ret = XnUtils.getByte(hm, "result");
		ReadMagcardResult result = new ReadMagcardResult();
		result.commResult = UpayPub
				.convertBluetoothCommErr(XnUtils.getByte(hm, "result"));
		// Two checks are needed: the result byte reports the transfer, and card_resp_rmode 0
		// reports that the read itself worked. readResult stays at its default when the transfer
		// failed.
		if (ret == 0) {
			ret = XnUtils.getByte(hm, "card_resp_rmode");
			if (ret == 0) {
				result.readResult = true;
				result.panMask = panMask;

				// The PAN arrives length-prefixed; LLxx2Byte strips the prefix before it is turned
				// into a String with the platform charset.
				byte[] bPan = Misc.LLxx2Byte(
						XnUtils.getBytes(hm, "maccount"), false);
				result.sPan = new String(bPan);
				// The expiry bytes are passed through Misc.hex2asc with a length of 4.
				result.sExpData = Misc.hex2asc(XnUtils.getBytes(hm, "atime"),
						4, 0);

				// Copies exactly 3 bytes into the result's own serviceCode array, so that array
				// has to hold at least 3.
				Misc.memcpy(result.serviceCode, XnUtils.getBytes(hm, "serv_code"), 3);

				result.Track2Len = XnUtils.getByte(hm, "track2_len");

				result.Track3Len = XnUtils.getByte(hm, "track3_len");
				Log.v("uninpay", "track2");

				// Track 2 is always decoded, whatever track2_len says, while track 3 is decoded
				// only when its length byte is positive.
				result.sTrack2 = new String(Misc.LLxx2Byte(
						XnUtils.getBytes(hm, "track2_encrypt_data"), false));
				Log.v("uninpay", "track2 3");

				// Track3Len is a byte, so a device length of 128 or more reads as negative here
				// and gives an empty sTrack3.
				if (result.Track3Len > 0) {
					result.sTrack3 = new String(Misc.LLxx2Byte(
							XnUtils.getBytes(hm, "track3_encrypt_data"), false));
				} else {
					result.sTrack3 = "";
				}
				Log.v("uninpay", "track2 6");
			} else {
				result.readResult = false;
			}
		}
		return result;
	}

	/**
	 * Asks the POS to collect a PIN on its keypad and return it encrypted. The PAN is sent along,
	 * length-prefixed, for the device's PIN block.
	 */
	public static InputPinResult InputPin(Context context, byte pinMaxLen,
			byte timeout, String sPan) {
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		XnUtils.putByte(adSend, "pwd_maxlen", pinMaxLen);
		XnUtils.putByte(adSend, "timeout", timeout);
		XnUtils.putBytes(adSend, "cardid", Misc.Str2LLxx(sPan));

		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.INPUT_PASSWORD, adSend);
		int ret = XnUtils.getByte(hm, "result");
		InputPinResult result = new InputPinResult();
		result.commResult = UpayPub
				.convertBluetoothCommErr(XnUtils.getByte(hm, "result"));
		// Nothing is parsed unless the transfer succeeded; keyType and pinBlock then keep their
		// defaults.
		if (ret == 0) {
			// An rkey of 0 means the user confirmed; every other value is treated as cancel.
			result.keyType = XnUtils.getByte(hm, "rkey") == 0 ? POSKEYTYPE.OK
					: POSKEYTYPE.CANCEL;
			// On cancel the PIN block and length are left untouched.
			if (result.keyType.equals(POSKEYTYPE.OK)) {
				result.pwdLen = XnUtils.getByte(hm, "pwd_len");
				if (result.pwdLen == 0) {
					// no PIN entered: the block is filled with 0xff
					for (int i = 0; i < 8; i++)
						result.pinBlock[i] = (byte) 0xff;
				} else {
					// Exactly 8 bytes are copied from encry_pinblock into the preallocated
					// pinBlock.
					Misc.memcpy(result.pinBlock,
							XnUtils.getBytes(hm, "encry_pinblock"), 8);
				}
			}
		}
		return result;
	}

	/**
	 * Computes a MAC on the POS over the first msgLen bytes of msg using the chosen algorithm,
	 * returning an 8-byte value.
	 */
	public static CalMacResult CalMac(Context context, MACALG macAlg,
			byte[] msg, int msgLen) {
		// Copying into a buffer of exactly msgLen lets callers pass a larger array; only its first
		// msgLen bytes are framed and sent.
		byte[] buff = new byte[msgLen];
		Misc.memcpy(buff, msg, msgLen);
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		XnUtils.putByte(adSend, "mac_algorithm", macAlg.toByte());
		XnUtils.putBytes(adSend, "package_cacl", Misc.byte2LLxx(buff));
		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.CALC_MAC, adSend);
		int ret = XnUtils.getByte(hm, "result");
		CalMacResult result = new CalMacResult();
		result.commResult = UpayPub
				.convertBluetoothCommErr(XnUtils.getByte(hm, "result"));
		if (ret == 0) {
			byte[] bMac = XnUtils.getBytes(hm, "mac_value");
			// A missing mac_value leaves macvalue untouched even though commResult reports
			// success.
			if (bMac != null)
				Misc.memcpy(result.macvalue, bMac, 8);
		}
		return result;
	}

	/**
	 * Downloads the key-encryption key as two halves plus a check value. The key type's byte goes
	 * into the field named kek_len.
	 */
	public static LoadKekResult LoadKek(Context context, KEKTYPE kektype,
			byte[] kekD1, byte[] kekD2, byte[] kvc) {
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		XnUtils.putByte(adSend, "kek_len", kektype.toByte());
		XnUtils.putBytes(adSend, "kek_d1", kekD1);
		XnUtils.putBytes(adSend, "kek_d2", kekD2);
		XnUtils.putBytes(adSend, "kek_kvc", kvc);
		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.DOWNLOAD_KEK, adSend);
		int ret = XnUtils.getByte(hm, "result");
		LoadKekResult result = new LoadKekResult();
		result.commResult = UpayPub
				.convertBluetoothCommErr(XnUtils.getByte(hm, "result"));
		if (ret == 0) {
			// rval 0 from the device marks a stored key; any other value gives false. On a
			// transfer failure loadResult keeps its default.
			result.loadResult = (XnUtils.getByte(hm, "rval") == 0);
		}
		return result;
	}

	/**
	 * Downloads a main key into the slot given by mainKeyIndex, encrypted as mainkeyencrypt says,
	 * with its two halves and a check value. The reply is read the same way as in LoadKek.
	 */
	public static LoadMainKeyResult LoadMainKey(Context context,
			MAINKEYENCRYPT mainkeyencrypt, KEYINDEX mainKeyIndex,
			MAINKEYTYPE mainkeytype, byte[] mainKeyD1, byte[] mainKeyD2,
			byte[] kvc) {
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		XnUtils.putByte(adSend, "mkey_encrypt", mainkeyencrypt.toByte());
		XnUtils.putByte(adSend, "mkey_inx", mainKeyIndex.toByte());
		XnUtils.putByte(adSend, "mkey_len", mainkeytype.toByte());
		XnUtils.putBytes(adSend, "mkey_d1", mainKeyD1);
		XnUtils.putBytes(adSend, "mkey_d2", mainKeyD2);
		XnUtils.putBytes(adSend, "kek_kvc", kvc);
		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.DOWNLOAD_MKEY, adSend);
		int ret = XnUtils.getByte(hm, "result");
		LoadMainKeyResult result = new LoadMainKeyResult();
		result.commResult = UpayPub
				.convertBluetoothCommErr(XnUtils.getByte(hm, "result"));
		if (ret == 0) {
			// loadResult is set only for a zero result byte; the log line below prints whatever it
			// holds in either case.
			result.loadResult = (XnUtils.getByte(hm, "rval") == 0);

		}
		Log.i("LoadMainKey", "\tresult.commResult ============"
				+ String.valueOf(result.commResult) + "   "
				+ String.valueOf(result.loadResult));
		return result;

	}

	/**
	 * keystr holds the PIN key, its 4-byte check value, the MAC key and its
	 * check value, followed for DOUBLEMAG by the track key and its check value.
	 */
	public static LoadWorkKeyResult LoadWorkKey(Context context,
			KEYINDEX mainKeyIndex, WORKKEYTYPE keyType, byte[] keystr, int len) {
		// Splits keystr into PIN, MAC and track key parts by fixed offsets, then sends all nine
		// fields in one DOWNLOAD_WKEY request whatever the key type.
		LoadWorkKeyResult result = new LoadWorkKeyResult();
		// wkey_len tells the POS how many 8-byte halves each key has: 1 for single length, 2 for
		// double length.
		byte keyLen = 1;

		// Every part is sent even when unused, so each buffer has a fixed size and unused ones
		// stay all zero.
		byte[] pin1 = new byte[8];
		byte[] pin2 = new byte[8];
		byte[] pinKvc = new byte[4];

		byte[] mac1 = new byte[8];
		byte[] mac2 = new byte[8];
		byte[] macKvc = new byte[4];

		byte[] track1 = new byte[8];
		byte[] track2 = new byte[8];
		byte[] trackKvc = new byte[4];
		Log.v("uninpay", "security_save_work_key");
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		// Each case first checks len against its layout; a mismatch returns at once with
		// commResult taken from error byte 0x88 and nothing sent.
		switch (keyType) {
		case SIGNALE:
			// 24 bytes = PIN key 8 + check value 4 + MAC key 8 + check value 4.
			if (len != 24) {
				result.commResult = UpayPub
						.convertBluetoothCommErr((byte) 0x88);
				return result;
			}
			keyLen = 1;

			// Offsets for single length: PIN key 0..7, PIN check 8..11, MAC key 12..19, MAC check
			// 20..23. The second halves and the track parts stay zero.
			Misc.memcpy(pin1, 0, keystr, 0, 8);
			Misc.memset(pin2, 0, 0, pin2.length);
			Misc.memcpy(pinKvc, 0, keystr, 8, 4);
			Misc.memcpy(mac1, 0, keystr, 12, 8);
			Misc.memset(mac2, 0, 0, mac2.length);
			Misc.memcpy(macKvc, 0, keystr, 20, 4);
			Misc.memset(track1, 0, 0, track1.length);
			Misc.memset(track2, 0, 0, track2.length);
			Misc.memset(trackKvc, 0, 0, trackKvc.length);
			break;
		// 40 bytes = PIN key 16 + check 4 + MAC key 16 + check 4. Each 16-byte key is split into
		// its d1 and d2 halves.
		case DOUBLE:
			if (len != 40) {
				result.commResult = UpayPub
						.convertBluetoothCommErr((byte) 0x88);
				return result;
			}
			keyLen = 2;
			Misc.memcpy(pin1, 0, keystr, 0, 8);
			Misc.memcpy(pin2, 0, keystr, 8, 8);
			Misc.memcpy(pinKvc, 0, keystr, 16, 4);
			Misc.memcpy(mac1, 0, keystr, 20, 8);
			Misc.memcpy(mac2, 0, keystr, 28, 8);
			Misc.memcpy(macKvc, 0, keystr, 36, 4);
			Misc.memset(track1, 0, 0, track1.length);
			Misc.memset(track2, 0, 0, track2.length);
			Misc.memset(trackKvc, 0, 0, trackKvc.length);

			break;
		// 60 bytes = the 40-byte DOUBLE layout followed by track key halves at 40 and 48 and the
		// track check value at 56.
		case DOUBLEMAG:
			if (len != 60) {
				result.commResult = UpayPub
						.convertBluetoothCommErr((byte) 0x88);
				return result;
			}
			keyLen = 2;
			Misc.memcpy(pin1, 0, keystr, 0, 8);
			Misc.memcpy(pin2, 0, keystr, 8, 8);
			Misc.memcpy(pinKvc, 0, keystr, 16, 4);
			Misc.memcpy(mac1, 0, keystr, 20, 8);
			Misc.memcpy(mac2, 0, keystr, 28, 8);
			Misc.memcpy(macKvc, 0, keystr, 36, 4);
			Misc.memcpy(track1, 0, keystr, 40, 8);
			Misc.memcpy(track2, 0, keystr, 48, 8);
			Misc.memcpy(trackKvc, 0, keystr, 56, 4);
			break;
		// Any other key type sends keyLen 1 with every part zero; len is not checked here.
		default:
			break;
		}

		// Both the main key slot and the key length are sent along with the parts, so the POS
		// decrypts the work keys under that slot.
		XnUtils.putByte(adSend, "mkey_inx", mainKeyIndex.toByte());
		XnUtils.putByte(adSend, "wkey_len", keyLen);
		XnUtils.putBytes(adSend, "wkey_pin_d1", pin1);
		XnUtils.putBytes(adSend, "wkey_pin_d2", pin2);
		XnUtils.putBytes(adSend, "wkey_pin_kvc", pinKvc);
		XnUtils.putBytes(adSend, "wkey_mac_d1", mac1);
		XnUtils.putBytes(adSend, "wkey_mac_d2", mac2);
		XnUtils.putBytes(adSend, "wkey_mac_kvc", macKvc);
		XnUtils.putBytes(adSend, "wkey_track_d1", track1);
		XnUtils.putBytes(adSend, "wkey_track_d2", track2);
		XnUtils.putBytes(adSend, "wkey_track_kvc", trackKvc);
		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.DOWNLOAD_WKEY, adSend);
		byte ret = XnUtils.getByte(hm, "result");
		result.commResult = UpayPub
				.convertBluetoothCommErr(XnUtils.getByte(hm, "result"));
		if (ret == 0) {
			result.loadResult = (XnUtils.getByte(hm, "rval") == 0);
		}
		return result;
	}

	/**
	 * Selects which stored main key slot the POS uses next; setResult is true only when the device
	 * answers rval 0.
	 */
	public static SetKeyIndexResult SetKeyIndex(Context context,
			KEYINDEX keyIndex) {
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		XnUtils.putByte(adSend, "mkey_inx", keyIndex.toByte());
		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.SELECT_KEY, adSend);
		byte ret = XnUtils.getByte(hm, "result");
		SetKeyIndexResult result = new SetKeyIndexResult();
		result.commResult = UpayPub
				.convertBluetoothCommErr(XnUtils.getByte(hm, "result"));
		if (ret == 0) {
			result.setResult = (XnUtils.getByte(hm, "rval") == 0);
		}
		return result;

	}

	/**
	 * Adds, removes or otherwise changes a chip-card CA public key on the POS as action says. The
	 * key bytes go out length-prefixed and whatever key data the device returns is copied back.
	 */
	public static ICPublicKeyResult ICPublicKeyManage(Context context,
			ICPUBLICKEYACTION action, byte[] publicKey) {
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		XnUtils.putByte(adSend, "func_set", action.toByte());
		// publicKey is framed whole by Misc.byte2LLxx; no separate length parameter is taken.
		XnUtils.putBytes(adSend, "pkey_info", Misc.byte2LLxx(publicKey));

		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.SET_ICCARD_PUBKEY, adSend);
		int ret = XnUtils.getByte(hm, "result");
		ICPublicKeyResult result = new ICPublicKeyResult();
		result.commResult = UpayPub
				.convertBluetoothCommErr(XnUtils.getByte(hm, "result"));
		if (ret == 0) {
			// The reply is length-prefixed too; LLxx2Byte strips the prefix so publicKeyLen is the
			// bare data length.
			byte[] bPublicKey = Misc.LLxx2Byte(
					XnUtils.getBytes(hm, "resp_pkey_info"), false);
			if (bPublicKey != null) {
				result.publicKeyLen = bPublicKey.length;
				result.publicKey = new byte[result.publicKeyLen];
				Misc.memcpy(result.publicKey, bPublicKey, result.publicKeyLen);
			} else {
				// When no key data comes back, publicKeyLen is 0 and publicKey keeps its default.
				result.publicKeyLen = 0;
			}
		}
		return result;

	}

	/**
	 * Same request and reply handling as ICPublicKeyManage, but for application ID parameters
	 * under SET_AID_PARAMS.
	 */
	public static ICAidResult ICAidManage(Context context, ICAIDACTION action,
			byte[] aid) {
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		XnUtils.putByte(adSend, "func_set", action.toByte());
		XnUtils.putBytes(adSend, "aid_info", Misc.byte2LLxx(aid));

		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.SET_AID_PARAMS, adSend);
		int ret = XnUtils.getByte(hm, "result");
		ICAidResult result = new ICAidResult();
		result.commResult = UpayPub
				.convertBluetoothCommErr(XnUtils.getByte(hm, "result"));
		if (ret == 0) {
			// The returned AID block is unframed and copied into a new array of its exact length;
			// null gives aidLen 0.
			byte[] bAid = Misc.LLxx2Byte(XnUtils.getBytes(hm, "resp_aid_info"),
					false);
			if (bAid != null) {
				result.aidLen = bAid.length;
				result.aid = new byte[result.aidLen];
				Misc.memcpy(result.aid, bAid, result.aidLen);
			} else {
				result.aidLen = 0;
			}
		}
		return result;

	}

	/**
	 * Compares len bytes of des from des_i with src from src_i and returns 1, -1 or 0 at the first
	 * difference. Bytes compare as signed Java values, so 0x80 sorts below 0x7F.
	 */
	public static int memcmp(byte[] des, int des_i, byte[] src, int src_i,
			int len) {
		try {
			for (int i = 0; i < len; i++) {
				// Stops at the first differing byte; equal prefixes of length len return 0.
				if (des[i + des_i] > src[i + src_i]) {
					return 1;
				}

				if (des[i + des_i] < src[i + src_i])
					return -1;
			}
		} catch (Exception e) {
			// An index past either array is caught here, its stack trace printed, and the method
			// then returns 0 as if equal.
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Reads the chip card's PAN, track 2 equivalent data, expiry date and PAN sequence number in
	 * one GetEmvData call. It renders each value as lowercase hex text in an EmvTracksResult.
	 */
	private static EmvTracksResult GetTracks(Context context) {
		EmvTracksResult tracks = new EmvTracksResult();
		byte[] tagBuff;
		int tagBuffLen;
		// The four tag byte strings are concatenated into a 256-byte scratch buffer, then trimmed
		// to tagBuffLen so only the tag list is framed and sent.
		tagBuff = new byte[256];
		tagBuffLen = 0;
		
		
		System.arraycopy(EmvTagDef.EMV_TAG_5A_IC_PAN, 0, tagBuff, tagBuffLen,
				EmvTagDef.EMV_TAG_5A_IC_PAN.length);
		tagBuffLen += EmvTagDef.EMV_TAG_5A_IC_PAN.length;

		System.arraycopy(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA, 0, tagBuff,
				tagBuffLen, EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA.length);
		tagBuffLen += EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA.length;
		
		System.arraycopy(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE, 0, tagBuff,
				tagBuffLen, EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE.length);
		tagBuffLen += EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE.length;
		
		System.arraycopy(EmvTagDef.EMV_TAG_5F34_IC_PANSN, 0, tagBuff,
				tagBuffLen, EmvTagDef.EMV_TAG_5F34_IC_PANSN.length);
		tagBuffLen += EmvTagDef.EMV_TAG_5F34_IC_PANSN.length;
		
		byte[] tagBuff1 = new byte[tagBuffLen];
    	System.arraycopy(tagBuff, 0, tagBuff1, 0, tagBuffLen);
    	

		Log.i("GetTracks ", "tagBuffLen22= " + String.valueOf(tagBuffLen));
		
		// Any communication error from the read is copied through, and the fields are then left
		// unfilled.
		GetEmvDataResult emvdata =  GetEmvData(context,tagBuff1);
		
		tracks.commResult = emvdata.commResult;
	
		
		// The returned TLV entries are matched by tag, so their order in the reply does not
		// matter. A tag that is absent leaves its field unset.
		if (emvdata.commResult.equals(BLUETOOTHCOMMRET.NOERROR)) {
			Log.i("GetTracks ", "tagBuffLen0");
			for (int index = 0; index < emvdata.tlvVector.size(); index++) {
				// Compares only as many bytes as the reference tag has, starting at the returned
				// tag's first byte.
				if (memcmp(emvdata.tlvVector.get(index).tag, 0,
						EmvTagDef.EMV_TAG_5A_IC_PAN, 0,
						EmvTagDef.EMV_TAG_5A_IC_PAN.length) == 0) {
					Log.i("GetTracks", "tagBuffLen0");
					
					tracks.pan ="";
					// Each data byte becomes two lowercase hex digits, since %02x on a byte yields
					// 00..ff even for negative values. Data 0x62 0x12 0x34 0x5F gives "6212345f".
					for(int j=0;j<emvdata.tlvVector.get(index).dataLen;j++)
					{
						tracks.pan+=String.format("%02x", emvdata.tlvVector.get(index).data[j]);
					}
					// drop the trailing padding nibble
					if(tracks.pan.charAt(tracks.pan.length()-1) == 'F' || tracks.pan.charAt(tracks.pan.length()-1) == 'f'){
		    	 		Log.v("uninpay","pan contains F");
		    	 		tracks.pan = tracks.pan.substring(0,tracks.pan.length()-1);
		        	 }
					// With the trailing pad removed, "6212345f" becomes "6212345", an odd-length
					// PAN.
					Log.i("GetTracks ", "pan= " + String.valueOf(emvdata.tlvVector.get(index).dataLen));

				} else if (memcmp(
						emvdata.tlvVector.get(index).tag,
						0,
						EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA, 0,
						EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA.length) == 0) {
					Log.i("GetTracks ", "tagBuffLen1");
					
					tracks.Track2 ="";
					for(int j=0;j<emvdata.tlvVector.get(index).dataLen;j++)
					{
						tracks.Track2+=String.format("%02x", emvdata.tlvVector.get(index).data[j]);
					}

					if(tracks.Track2.charAt(tracks.Track2.length()-1) == 'F' || tracks.Track2.charAt(tracks.Track2.length()-1) == 'f'){
			    	 		Log.v("uninpay","ticks contains F");
			    	 		tracks.Track2 = tracks.Track2.substring(0,tracks.Track2.length()-1);
			        	 }
					
					Log.i("GetTracks ",
							"Track2= " + String.valueOf(emvdata.tlvVector.get(index).dataLen));

				} 
				else if (memcmp(
						emvdata.tlvVector.get(index).tag,
						0,
						EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE, 0,
						EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE.length) == 0) {
					Log.i("GetTracks ", "tagBuffLen3");
					
					// The expiry date and the sequence number are rendered as hex with no padding
					// removed.
					tracks.expridDate ="";
					for(int j=0;j<emvdata.tlvVector.get(index).dataLen;j++)
					{
						tracks.expridDate+=String.format("%02x", emvdata.tlvVector.get(index).data[j]);
					}
					Log.i("GetTracks ",
							"expridDate= " + String.valueOf(emvdata.tlvVector.get(index).dataLen));

				} 
				else if (memcmp(
						emvdata.tlvVector.get(index).tag,
						0,
						EmvTagDef.EMV_TAG_5F34_IC_PANSN, 0,
						EmvTagDef.EMV_TAG_5F34_IC_PANSN.length) == 0) {
					Log.i("GetTracks ", "tagBuffLen4");
					
					tracks.panserial ="";
					for(int j=0;j<emvdata.tlvVector.get(index).dataLen;j++)
					{
						tracks.panserial+=String.format("%02x", emvdata.tlvVector.get(index).data[j]);
					}
					
					
					
					Log.i("GetTracks ",
							"panserial= " + String.valueOf(emvdata.tlvVector.get(index).dataLen));
					

				} 
				
			}

		}
		// Logs the length of Track2, so it runs on every path including the error one.
		Log.i("GetTracks ",
				"succed........" + String.valueOf(tracks.Track2.length()));
		return tracks;
	}

	/**
	 * Runs a whole chip transaction in one call. StartEmv begins it, then GetTracks reads the card
	 * data and GetEmvData reads the requested tags. An online result also asks for a PIN before
	 * EndEmv closes the session.
	 */
	public static ExecutEmvResult ExecutEmv(Context context, long authAmount,
			long otherAmount, TRANSTYPE transType, ECASHPERMIT ecashPermit,
			EMVEXECTYPE emvExecType, FORCEONLINE onlineInd, byte[] tags,
			int pinMaxLen, int pintimeout) {
		ExecutEmvResult executResult = new ExecutEmvResult();
		executResult.emvResult = false;
		// Every later step depends on this start. Its communication result becomes the overall one
		// until a later step replaces it.
		executResult.startResult = StartEmv(context, authAmount,
				otherAmount, transType, ecashPermit, emvExecType, onlineInd);
		Log.i("ExecutEmv","startResult111");
		executResult.commResult = executResult.startResult.commResult;
		// On a start communication error the method returns before EndEmv is sent.
		if (!executResult.startResult.commResult
				.equals(BLUETOOTHCOMMRET.NOERROR))
			return executResult;

		Log.i("ExecutEmv","GetEmvData222");
		// REJECT, FAIL and FALLBACK also return early without EndEmv; emvResult stays false and
		// tracksResult and dataResult stay unset.
		if (executResult.startResult.execResult == STARTEMVRESULT.REJECT
				|| executResult.startResult.execResult == STARTEMVRESULT.FAIL
				|| executResult.startResult.execResult == STARTEMVRESULT.FALLBACK) {
			
			return executResult;
		}			
			
		// From here commResult always reflects the latest step: tracks, then data, then PIN entry.
		executResult.tracksResult = GetTracks(context);
		Log.i("ExecutEmv","96699996dddd........" + String.valueOf(executResult.tracksResult.pan.length()));
		executResult.commResult = executResult.tracksResult.commResult;
		if (executResult.commResult.equals(BLUETOOTHCOMMRET.NOERROR)) {
			
			// A null tags array makes GetEmvData request its own default tag list.
			executResult.dataResult = GetEmvData(context, tags);
			executResult.commResult = executResult.dataResult.commResult;
			if (executResult.dataResult.commResult
					.equals(BLUETOOTHCOMMRET.NOERROR)) {
				// Only the ONLINE result leads to PIN entry; every other start result passing the
				// check above counts as success once the data read worked.
				if (executResult.startResult.execResult == STARTEMVRESULT.ONLINE) {
					
					
					// Overrides the device's own online_pin_input flag, so callers see true for
					// every online transaction.
					executResult.startResult.onlinePinInput = true;
					Log.i("ExecutEmv ","gedtdata1 onlinePinInput= " + String.valueOf(executResult.startResult.onlinePinInput)+"  "+String.valueOf(executResult.tracksResult.pan.length()));

					// PIN entry needs the PAN, so an empty PAN skips it but still reports
					// emvResult true. A cancelled PIN also leaves emvResult true; check
					// pinResult.keyType.
					if (executResult.tracksResult.pan.length() != 0) {
						executResult.pinResult = InputPin(context,
								(byte) pinMaxLen, (byte) pintimeout,
								executResult.tracksResult.pan);
						executResult.commResult = executResult.pinResult.commResult;
						executResult.emvResult = true;
					}
					else
						executResult.emvResult = true;
				} else
					executResult.emvResult = true;
			}

		}
		Log.i("ExecutEmv","EndEmv");
		// Reached after every successful start that passed the reject check, even when tracks,
		// data or PIN steps failed. EndEmv's own result is discarded.
		EndEmv(context);
		return executResult;
	}

	/**
	 * Starts the card's EMV processing on the POS. For the FULL exec type it first sends the
	 * amounts and the transaction type as TLV data.
	 */
	public static StartEmvResult StartEmv(Context context, long authAmount,
			long otherAmount, TRANSTYPE transType, ECASHPERMIT ecashPermit,
			EMVEXECTYPE emvExecType, FORCEONLINE onlineInd) {
		Log.i("StartEmvff", "--------StartEmvResult-\r\n");
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		// Only FULL builds the TLV block; any other exec type sends an empty length-prefixed
		// exec_data.
		if (emvExecType.equals(EMVEXECTYPE.FULL)) {
			byte[] tlvData = new byte[256];
			int tlvDataLen = 0;
			// Each amount is padded with "0" to 12 characters by Misc.fillstr and packed by
			// Misc.asc2hex, the 12-digit format EMV uses for tags 9F02 and 9F03. An amount over 12
			// digits does not fit this field.
			byte[] amountAuthorized = Misc.asc2hex(Misc.fillstr(
					String.valueOf(authAmount), "0", 12, 0), 0, 12, 0);
			tlvDataLen += Misc.packTlv(tlvData, tlvDataLen,
					EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN,
					EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN.length,
					amountAuthorized, amountAuthorized.length);
			byte[] otheramountAuth = Misc.asc2hex(Misc.fillstr(
					String.valueOf(otherAmount), "0", 12, 0), 0, 12, 0);
			tlvDataLen += Misc.packTlv(tlvData, tlvDataLen,
					EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN,
					EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN.length,
					otheramountAuth, otheramountAuth.length);
			// Tag 9C carries one byte, obtained from UpayPub.get_emv_trans_type for the given
			// TRANSTYPE.
			byte[] cTransType = new byte[1];
			cTransType[0] = UpayPub.get_emv_trans_type(transType);
			tlvDataLen += Misc.packTlv(tlvData, tlvDataLen,
					EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE,
					EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE.length, cTransType,
					cTransType.length);

			// Only the first tlvDataLen bytes of the 256-byte buffer are framed, so the unused
			// tail is not sent.
			XnUtils.putBytes(adSend, "exec_data",
					Misc.byte2LLxx(tlvData, tlvDataLen));
			Log.i("StartEmv333",
					"amountAuthorized = " + String.valueOf(tlvDataLen)
							+ "otheramountAuth=" + String.valueOf(tlvData.length)
							+ "cTransType=" + String.valueOf(cTransType));
		} else {
			XnUtils.putBytes(adSend, "exec_data", Misc.Str2LLxx(""));
		}
		XnUtils.putByte(adSend, "cash_ind", ecashPermit.toByte());
		XnUtils.putByte(adSend, "pboc_ind", emvExecType.toByte());
		XnUtils.putByte(adSend, "force_online", onlineInd.toByte());

		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.EXEC_ICCARD_STD, adSend);
		Log.i("StartEmv","-------------------------------------------------------------\r\n");
		int ret = XnUtils.getByte(hm, "result");
		
		StartEmvResult result = new StartEmvResult();
		result.commResult = UpayPub
				.convertBluetoothCommErr(XnUtils.getByte(hm, "result"));
		if (ret == 0) {
			Log.i("StartEmv","------dddsddssdsd------------------------------------------------------\r\n");
			result.execResult = UpayPub.convertStartEmvResult(XnUtils.getByte(
					hm, "exec_result"));
			// onlinePinInput is true only when the device sends exactly 1. Both it and execResult
			// keep their defaults when the result byte is non-zero.
			result.onlinePinInput = (XnUtils.getByte(hm, "online_pin_input") == 1);
		}
		Log.i("StartEmv","--result---dddsddssdsd----------"  + String.valueOf(result.execResult));
		return result;
	}

	/**
	 * Reads EMV data for the given tags; with null tags a default tag list is
	 * requested.
	 */
	public static GetEmvDataResult GetEmvData(Context context, byte[] tags) {
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		Log.i("GetEmvData","1===============");
		// The default list of 20 tags is concatenated into a 256-byte scratch buffer and trimmed,
		// the same way GetTracks builds its list.
		if (tags == null) {
			Log.i("GetEmvData","2===============");
			byte[] tagBuff;
			int tagBuffLen;
			tagBuff = new byte[256];
			tagBuffLen = 0;

			System.arraycopy(EmvTagDef.EMV_TAG_9F26_IC_AC, 0, tagBuff,
					tagBuffLen, EmvTagDef.EMV_TAG_9F26_IC_AC.length);
			tagBuffLen += EmvTagDef.EMV_TAG_9F26_IC_AC.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F27_IC_CID, 0, tagBuff,
					tagBuffLen, EmvTagDef.EMV_TAG_9F27_IC_CID.length);
			tagBuffLen += EmvTagDef.EMV_TAG_9F27_IC_CID.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA, 0, tagBuff,
					tagBuffLen, EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA.length);
			tagBuffLen += EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F37_TM_UNPNUM, 0, tagBuff,
					tagBuffLen, EmvTagDef.EMV_TAG_9F37_TM_UNPNUM.length);
			tagBuffLen += EmvTagDef.EMV_TAG_9F37_TM_UNPNUM.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F36_IC_ATC, 0, tagBuff,
					tagBuffLen, EmvTagDef.EMV_TAG_9F36_IC_ATC.length);
			tagBuffLen += EmvTagDef.EMV_TAG_9F36_IC_ATC.length;

			System.arraycopy(EmvTagDef.EMV_TAG_95_TM_TVR, 0, tagBuff,
					tagBuffLen, EmvTagDef.EMV_TAG_95_TM_TVR.length);
			tagBuffLen += EmvTagDef.EMV_TAG_95_TM_TVR.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9A_TM_TRANSDATE, 0, tagBuff,
					tagBuffLen, EmvTagDef.EMV_TAG_9A_TM_TRANSDATE.length);
			tagBuffLen += EmvTagDef.EMV_TAG_9A_TM_TRANSDATE.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE, 0, tagBuff,
					tagBuffLen, EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE.length);
			tagBuffLen += EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN, 0, tagBuff,
					tagBuffLen, EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN.length);
			tagBuffLen += EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN.length;

			System.arraycopy(EmvTagDef.EMV_TAG_5F2A_TM_CURCODE, 0, tagBuff,
					tagBuffLen, EmvTagDef.EMV_TAG_5F2A_TM_CURCODE.length);
			tagBuffLen += EmvTagDef.EMV_TAG_5F2A_TM_CURCODE.length;

			System.arraycopy(EmvTagDef.EMV_TAG_82_IC_AIP, 0, tagBuff,
					tagBuffLen, EmvTagDef.EMV_TAG_82_IC_AIP.length);
			tagBuffLen += EmvTagDef.EMV_TAG_82_IC_AIP.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE, 0, tagBuff,
					tagBuffLen, EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE.length);
			tagBuffLen += EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN, 0, tagBuff,
					tagBuffLen, EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN.length);
			tagBuffLen += EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F33_TM_CAP, 0, tagBuff,
					tagBuffLen, EmvTagDef.EMV_TAG_9F33_TM_CAP.length);
			tagBuffLen += EmvTagDef.EMV_TAG_9F33_TM_CAP.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F34_TM_CVMRESULT, 0, tagBuff,
					tagBuffLen, EmvTagDef.EMV_TAG_9F34_TM_CVMRESULT.length);
			tagBuffLen += EmvTagDef.EMV_TAG_9F34_TM_CVMRESULT.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F35_TM_TERMTYPE, 0, tagBuff,
					tagBuffLen, EmvTagDef.EMV_TAG_9F35_TM_TERMTYPE.length);
			tagBuffLen += EmvTagDef.EMV_TAG_9F35_TM_TERMTYPE.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F1E_TM_IFDSN, 0, tagBuff,
					tagBuffLen, EmvTagDef.EMV_TAG_9F1E_TM_IFDSN.length);
			tagBuffLen += EmvTagDef.EMV_TAG_9F1E_TM_IFDSN.length;

			System.arraycopy(EmvTagDef.EMV_TAG_84_IC_DFNAME, 0, tagBuff,
					tagBuffLen, EmvTagDef.EMV_TAG_84_IC_DFNAME.length);
			tagBuffLen += EmvTagDef.EMV_TAG_84_IC_DFNAME.length;


			System.arraycopy(EmvTagDef.EMV_TAG_9F09_TM_APPVERNO, 0, tagBuff,
					tagBuffLen, EmvTagDef.EMV_TAG_9F09_TM_APPVERNO.length);
			tagBuffLen += EmvTagDef.EMV_TAG_9F09_TM_APPVERNO.length;

			System.arraycopy(EmvTagDef.EMV_TAG_9F41_TM_TRSEQCNTR, 0, tagBuff,
					tagBuffLen, EmvTagDef.EMV_TAG_9F41_TM_TRSEQCNTR.length);
			tagBuffLen += EmvTagDef.EMV_TAG_9F41_TM_TRSEQCNTR.length;

			byte[] tagBuff1 = new byte[tagBuffLen];
			System.arraycopy(tagBuff, 0, tagBuff1, 0, tagBuffLen);
			Log.i("GetEmvData", "21===============" + String.valueOf(tagBuffLen));
			XnUtils.putBytes(adSend, "trade_data", Misc.byte2LLxx(tagBuff1));
		} else {
			Log.i("GetEmvData","3===============");
			// A caller's tags array is sent as given, so it must already be a concatenation of tag
			// byte strings.
			XnUtils.putBytes(adSend, "trade_data", Misc.byte2LLxx(tags));
		}

		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.GET_ICCARD_TRADE_DATA, adSend);
		int ret = XnUtils.getByte(hm, "result");
		GetEmvDataResult result = new GetEmvDataResult();
		// The int result is converted directly here, unlike earlier methods that read the byte a
		// second time.
		result.commResult = UpayPub.convertBluetoothCommErr(ret);
		if (ret == 0) {
			// The raw TLV bytes are kept in tlvData and also parsed into tlvVector, which
			// GetTracks and callers search by tag.
			byte[] tlvData = XnUtils.getBytes(hm, "resp_trade_data");
			result.tlvLen = tlvData.length;
			result.tlvData = new byte[result.tlvLen];
			Misc.memcpy(result.tlvData, tlvData, tlvData.length);
			Misc.unPackTlv(result.tlvVector, result.tlvData, result.tlvLen);
		}
		return result;
	}

	/**
	 * Hands the host's online reply to the card for second authorization; tlvData carries the
	 * host's TLV response data.
	 */
	public static EmvDealOnlineRspResult EmvDealOnlineRsp(Context context,
			boolean bOnlineSucc, byte[] tlvData, int tlvDataLen) {
		// Only the first tlvDataLen bytes are copied and framed, so a larger input buffer is
		// allowed.
		byte[] data = new byte[tlvDataLen];
		Misc.memcpy(data, tlvData, tlvDataLen);
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		// 0 marks a successful online exchange, 1 a failed one
		XnUtils.putByte(adSend, "2auth_online_flag", (byte) (bOnlineSucc ? 0 : 1));
		XnUtils.putBytes(adSend, "2auth_data", Misc.byte2LLxx(data));

		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.EXEC_ICCARD_SECOND_AUTHORIZATION, adSend);
		int ret = XnUtils.getByte(hm, "result");
		EmvDealOnlineRspResult result = new EmvDealOnlineRspResult();
		result.commResult = UpayPub.convertBluetoothCommErr(ret);
		if (ret == 0) {
			// getByte yields a signed byte, which is why the 0xff case is written as (byte) 0xff:
			// an int 255 would never equal it.
			byte authResult = XnUtils.getByte(hm, "2auth_result");
			// 1 maps to SUCC, 4 to REJECT and 0xff to FAIL; any other value leaves authResult
			// unset. A transfer failure always gives FAIL.
			if (authResult == 1)
				result.authResult = EMVDEALONLINERSP.SUCC;
			else if (authResult == 4)
				result.authResult = EMVDEALONLINERSP.REJECT;
			else if (authResult == (byte) 0xff)
				result.authResult = EMVDEALONLINERSP.FAIL;

		} else
			result.authResult = EMVDEALONLINERSP.FAIL;
		return result;
	}

	/**
	 * Closes the EMV session on the POS with an empty request; only the communication result is
	 * reported.
	 */
	public static EndEmvResult EndEmv(Context context) {
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.END_ICCARD_STD, adSend);

		int ret = XnUtils.getByte(hm, "result");
		EndEmvResult result = new EndEmvResult();
		result.commResult = UpayPub.convertBluetoothCommErr(ret);
		return result;
	}

	/**
	 * Reads the POS serial number, initialization status, custom info and firmware version in one
	 * request.
	 */
	public static ReadPosInfoResult ReadPosInfo(Context context) {
		HashMap<String, Object> adSend = new HashMap<String, Object>();

		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.GET_DEVINFO, adSend);
		int ret = XnUtils.getByte(hm, "result");
		ReadPosInfoResult result = new ReadPosInfoResult();
		result.commResult = UpayPub.convertBluetoothCommErr(ret);
		if (ret == 0) {
			// sn is a fixed field with no length prefix, so trim removes its surrounding spaces.
			// vinfo and ver are length-prefixed and unframed.
			result.sn = new String(XnUtils.getBytes(hm, "sn"));
			result.sn = result.sn.trim();
			result.initStatus = UpayPub.convertPosStatus(XnUtils.getByte(hm,
					"init_status"));
			byte[] bCustomInfo = Misc.LLxx2Byte(
					XnUtils.getBytes(hm, "vinfo"), false);
			result.customInfo = new String(bCustomInfo);
			byte[] ver = Misc.LLxx2Byte(
					XnUtils.getBytes(hm, "ver"), false);
			result.posVer = new String(ver);
		}
		return result;
	}

	/**
	 * Asks the POS for a random number; on success exactly 8 bytes are copied into randomNum.
	 */
	public static GetRandomResult GetRandomNum(Context context) {
		HashMap<String, Object> adSend = new HashMap<String, Object>();

		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.GET_RANDOM, adSend);
		int ret = XnUtils.getByte(hm, "result");
		GetRandomResult result = new GetRandomResult();
		result.commResult = UpayPub.convertBluetoothCommErr(ret);
		if (ret == 0) {
			Misc.memcpy(result.randomNum,
					XnUtils.getBytes(hm, "random"), 8);
		}
		return result;
	}

	/**
	 * Stores merchant and terminal codes on the POS as strings; only the communication result
	 * comes back.
	 */
	public static SetMTCodeResult SetMTCode(Context context, String mcode,
			String tcode) {
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		XnUtils.putString(adSend, "mcode", mcode);
		XnUtils.putString(adSend, "tcode", tcode);
		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.SET_MTCODE, adSend);
		int ret = XnUtils.getByte(hm, "result");
		SetMTCodeResult result = new SetMTCodeResult();
		result.commResult = UpayPub.convertBluetoothCommErr(ret);
		return result;
	}

	/**
	 * Reads back the merchant and terminal codes; both stay at their defaults when the result byte
	 * is non-zero.
	 */
	public static GetMTCodeResult GetMTCode(Context context) {
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.GET_MTCODE, adSend);
		int ret = XnUtils.getByte(hm, "result");
		GetMTCodeResult result = new GetMTCodeResult();
		result.commResult = UpayPub.convertBluetoothCommErr(ret);
		if (ret == 0) {
			result.mcode = XnUtils.getString(hm, "mcode");
			result.tcode = XnUtils.getString(hm, "tcode");
		}
		return result;
	}

	/**
	 * Sends beep count, frequency, tone time and interval as 2-byte fields each; duration fills
	 * the field named beep_interval.
	 */
	public static BeepResult Beep(Context context, int beepCount, int freq,
			int time, int duration) {
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		byte[] temp = new byte[2];
		// A fresh 2-byte array is made for every field so each map entry keeps its own bytes.
		Misc.Int2ToByte(beepCount, temp, 0, 2);
		XnUtils.putBytes(adSend, "beep_count", temp);
		temp = new byte[2];
		Misc.Int2ToByte(freq, temp, 0, 2);
		XnUtils.putBytes(adSend, "beep_freq", temp);
		temp = new byte[2];
		Misc.Int2ToByte(time, temp, 0, 2);
		XnUtils.putBytes(adSend, "beep_time", temp);
		temp = new byte[2];
		Misc.Int2ToByte(duration, temp, 0, 2);
		XnUtils.putBytes(adSend, "beep_interval", temp);
		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.BEEP, adSend);
		int ret = XnUtils.getByte(hm, "result");
		BeepResult result = new BeepResult();
		result.commResult = UpayPub.convertBluetoothCommErr(ret);
		return result;
	}

	/**
	 * Sends datetime as a string; its format is whatever the POS accepts and is not checked here.
	 */
	public static SetDateTimeResult SetDatetime(Context context, String datetime) {
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		XnUtils.putString(adSend, "datetime", datetime);
		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.SET_DATETIME, adSend);
		int ret = XnUtils.getByte(hm, "result");
		SetDateTimeResult result = new SetDateTimeResult();
		result.commResult = UpayPub.convertBluetoothCommErr(ret);
		return result;
	}

	/**
	 * Reads the POS clock as a string; datetime stays at its default when the result byte is
	 * non-zero.
	 */
	public static GetDateTimeResult GetDatetime(Context context) {
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.GET_DATETIME, adSend);
		int ret = XnUtils.getByte(hm, "result");
		GetDateTimeResult result = new GetDateTimeResult();
		result.commResult = UpayPub.convertBluetoothCommErr(ret);
		if (ret == 0) {
			result.datetime = XnUtils.getString(hm, "datetime");
		}
		return result;
	}

	/**
	 * Asks the POS to reset; only the communication result is returned.
	 */
	public static ResetPosResult ResetPos(Context context) {
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.RESET, adSend);
		int ret = XnUtils.getByte(hm, "result");
		ResetPosResult result = new ResetPosResult();
		result.commResult = UpayPub.convertBluetoothCommErr(ret);
		return result;
	}

	/**
	 * Sends the power action byte under SHUTDOWN; only the communication result is returned.
	 */
	public static PoweroffResult PoweroffPos(Context context, POWERACTION action) {
		HashMap<String, Object> adSend = new HashMap<String, Object>();
		XnUtils.putByte(adSend, "shutdown_status", action.toByte());
		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context,
				XnSDKManager.SHUTDOWN, adSend);
		PoweroffResult result = new PoweroffResult();
		result.commResult = UpayPub.convertBluetoothCommErr(XnUtils.getByte(hm,
				"result"));
		return result;
	}

	/**
	 * Sends a firmware file to the POS: request_status 1 starts the update,
	 * 2 carries a data block at the given offset, 3 finishes it with the
	 * file's hash.
	 */
	public static UpdatePosResult UpdatePosEx(Context context, String binUrl,
			IUpdatePosProc updateProc, int offSet, int timeout) {
		Log.i("uninpay", binUrl);
		
		// result.offset starts at the caller's offset, so early returns report where the caller
		// asked to begin.
		UpdatePosResult result = new UpdatePosResult();
		result.bUpdateSucc = false;
		result.offset = offSet;
		// The error code is preset to OTHERERROR, so every later return reports it unless a cancel
		// or missing file overwrites it. A successful run leaves it set.
		if (updateProc != null)
			updateProc.SetErrorCode(UPDATEERRORCODE.OTHERERROR);

		try {
			Log.i("uninpayddd", "UpdatePosEx");
			// A missing file returns before any request is sent, with bUpdateSucc false.
			File file = new File(binUrl);
			try {
				if (!file.exists()) {
					Log.i("uninpayddd", "\u6587\u4ef6\u4e0d\u5b58\u5728");
					return result;
				}
			} catch (Exception e) {
				return result;
			}

			FileInputStream fin = new FileInputStream(file);
			Log.i("uninpay2", "UpdatePosEx");
			boolean bReUpdate = true;
			// The file goes out in 1000-byte blocks, each framed with Misc.byte2LLxx.
			int readCount = 1000;
			byte[] contentBuff = new byte[readCount];
			int actualReadLen;
			byte[] localSha;
			boolean bShaError = false;
			// The total length comes from available() on the freshly opened stream and bounds the
			// send loop.
			int fileLength = fin.available();
			// The "SHA" algorithm name selects SHA-1. The same digest object serves both the
			// per-block hashes and, after the loop, the whole-file hash.
			MessageDigest md = MessageDigest.getInstance("SHA");
			HashMap<String, Object> item = new HashMap<String, Object>();
			XnUtils.putByte(item, "request_status", (byte) 0x01);
			XnUtils.putBytes(item, "content_offset", new byte[4]);
			XnUtils.putBytes(item, "content", Misc.Str2LLxx(""));
			CommBlue.SetTimeout(timeout);
			HashMap<String, Object> hm = null;

			// The start request (status 1) goes out only for offset 0. A resumed transfer skips it
			// and goes straight to data blocks.
			if (offSet == 0) {
				Log.i("UpdatePosEx", "createfile-------");
				hm = CommBlue.blue_comm_prc(context,
						XnSDKManager.UPDATE, item);
				if (XnUtils.getByte(hm, "result") != 0
						|| !XnUtils.getString(hm, "resp_code").equals("00")) {
					updateProc
							.SetErrorCode(UPDATEERRORCODE.OTHERERROR);
					Log.i("UpdatePosEx", "\u901a\u8baf\u5931\u8d25");
					fin.close();
					return result;
				}
			}
			Log.i("uninpay", "offSet=" + String.valueOf(offSet));
			// resume from the given offset
			fin.skip(offSet);
			Log.i("uninpay", "skip-----------");
			// Each pass sends one block. With a 2500-byte file from offset 0 the blocks go at 0,
			// 1000 and 2000 with lengths 1000, 1000 and 500, and offSet ends at 2500.
			while (offSet < fileLength) {
				// bReUpdate is true only on the first pass. That lets the first block go out on a
				// resume, when hm is still null and the reply checks after || are skipped.
				if (bReUpdate
						|| (XnUtils.getByte(hm, "result") == 0 && XnUtils
								.getString(hm, "resp_code").equals("00"))) {
					bReUpdate = false;

					// Cancel is polled before each block. On cancel the offset of the next unsent
					// block is stored and the stream closed.
					if (updateProc != null) {
						if (updateProc.Cancel()) {
							updateProc.SetErrorCode(UPDATEERRORCODE.CANCEL);
							result.offset = offSet;
							fin.close();
							return result;
						} else
							updateProc.UpdateProcess(offSet, fileLength);
					}

					item.clear();
					XnUtils.putByte(item, "request_status", (byte) 0x02);
					byte[] intBuff = new byte[4];
					// The block offset goes out as 4 little-endian bytes, while the start and
					// final requests send 4 zero bytes.
					Misc.Int2ToByteLittleEndian(offSet, intBuff, 0, 4);
					Log.i("uninpay", "Int2ToByteLittleEndian="
							+ String.valueOf(offSet) + "intBuff"
							+ String.valueOf(intBuff));
					XnUtils.putBytes(item, "content_offset", intBuff);

					actualReadLen = fin.read(contentBuff, 0, readCount);
					Log.i("uninpay",
							"actualReadLen=" + String.valueOf(actualReadLen));
					// A full block is hashed with digest(byte[]), which resets the digest. A short
					// last block hashes only its actualReadLen bytes.
					if (actualReadLen == readCount) {
						localSha = md.digest(contentBuff);
					} else
					{
						md.update(contentBuff, 0, actualReadLen);
						localSha = md.digest();
						md.reset();
					}

					XnUtils.putBytes(item, "content",
							Misc.byte2LLxx(contentBuff, actualReadLen));
					Log.i("uninpay1", "blue_comm_prc-----------------------");
					hm = CommBlue.blue_comm_prc(context,
							XnSDKManager.UPDATE, item);
					Log.i("uninpay1", "blue_comm_prc1-----------------------");
					// the POS returns the hash of the block it received
					if (XnUtils.getByte(hm, "result") == 0
							&& Misc.memcmp(localSha, XnUtils.getBytes(hm,
									"update_checksum"), localSha.length) != 0) {
						Log.i("uninpay1", "shaerror-----------------------");
						bShaError = true;
						break;
					}
					// A non-zero result or a response code other than "00" also ends the loop.
					// offSet then still points at the block that failed.
					if (XnUtils.getByte(hm, "result") != 0
							|| !XnUtils.getString(hm, "resp_code").equals("00")) {
						Log.i("uninpay", "shaerror1-----------------------------");
						break;
					}

					// offSet moves forward only after the POS returned result 0, code "00" and a
					// matching block hash. result.offset therefore always points at the first block
					// not yet confirmed, and passing it back as offSet resends that block.
					offSet = offSet + actualReadLen;
					Log.i("uninpay", "offSet1 actualReadLen="
							+ String.valueOf(offSet) + ","
							+ String.valueOf(actualReadLen));
				}
			}

			Log.i("uninpay", "!!!! fileLength=" + String.valueOf(offSet) + ","
					+ String.valueOf(fileLength));
			// Clearing item keeps data-block fields out of the final request.
			item.clear();
			fin.close();
			// result.offset is the first byte the POS has not confirmed, ready to be passed back
			// as offSet on a retry.
			result.offset = offSet;

			// The final request is sent only when the last block was accepted; otherwise the error
			// code is set to OTHERERROR.
			if (bShaError || XnUtils.getByte(hm, "result") != 0
					|| !XnUtils.getString(hm, "resp_code").equals("00")) {
				if (updateProc != null)
					updateProc.SetErrorCode(UPDATEERRORCODE.OTHERERROR);
			} else {
				// hash of the whole file
				File updatefile = new File(binUrl);
				// The whole file is read again in 10 KB chunks to hash it for the finishing
				// request.
				fin = new FileInputStream(updatefile);
				int len = 0;
				byte[] buff = new byte[10240];

				while ((len = fin.read(buff, 0, 10240)) != -1) {
					Log.v("uninpay", String.valueOf(len));
					md.update(buff, 0, len);
				}
				fin.close();
				byte[] hashCode = md.digest();
				Log.i("uninapy",
						Misc.hex2asc(hashCode, hashCode.length * 2, 0));

				// Status 3 finishes the update with the whole-file hash as its content. Success
				// needs result 0 and code "00".
				XnUtils.putByte(item, "request_status", (byte) 0x03);
				XnUtils.putBytes(item, "content_offset", new byte[4]);
				XnUtils.putBytes(item, "content", Misc.byte2LLxx(hashCode));
				hm = CommBlue.blue_comm_prc(context,
						XnSDKManager.UPDATE, item);
				Log.i("uninapy","update result end " + String.valueOf(XnUtils.getByte(hm, "result")));
				// bUpdateSucc becomes true only here; every other path leaves it false.
				if (XnUtils.getByte(hm, "result") == 0
						&& XnUtils.getString(hm, "resp_code").equals("00")) {
					result.bUpdateSucc = true;
				}

				Log.i("uninapy","update result:" + String.valueOf(result.bUpdateSucc));
			}

		} catch (FileNotFoundException e) {
			// When opening the stream fails, a finishing request with a fixed 20-character zero
			// string is still sent before the error code is set to FILENOTFOUND.
			HashMap<String, Object> item = new HashMap<String, Object>();
			XnUtils.putByte(item, "request_status", (byte) 0x03);
			XnUtils.putBytes(item, "content_offset", new byte[4]);
			XnUtils.putBytes(item, "content",
					Misc.Str2LLxx("00000000000000000000"));
			CommBlue.blue_comm_prc(context, XnSDKManager.UPDATE,
					item);
			if (updateProc != null) {
				updateProc.SetErrorCode(UPDATEERRORCODE.FILENOTFOUND);
			}
			result.bUpdateSucc = false;
		} catch (Exception e) {
			e.printStackTrace();
			result.bUpdateSucc = false;
		}
		Log.i("uninpay", "resulth=" + String.valueOf(result.offset));
		return result;

	}

	public static UpdatePosResult UpdatePos(Context context, String binUrl,
			IUpdatePosProc updateProc) {

		// Always starts from offset 0 with a 60 timeout; resuming needs UpdatePosEx.
		return UpdatePosEx(context, binUrl, updateProc, 0, 60);

	}

	/**
	 * Connects to the POS at the given address, waiting up to timeout
	 * seconds.
	 */
	public static ConnectPosResult connectPosEx(Context context, String addr,
			int timeout) {
		{
			// Connects the shared BluetoothService to addr and reports whether it ended up
			// connected.
			ConnectPosResult connectResult = new ConnectPosResult();
			BluetoothService btService = BluetoothService.getInstance(context);

			// Any existing connection counts as success, even when it goes to an address other
			// than addr.
			if (btService.getState() == BluetoothService.STATE_CONNECTED) {
				connectResult.bConnected = true;
				return connectResult;
			} else {
				BluetoothAdapter btAdapter = BluetoothAdapter
						.getDefaultAdapter();

				// The adapter is asked to enable only when it is off; this call does not wait for
				// that to finish.
				if (!btAdapter.isEnabled())
					btAdapter.enable();

				btService.setAddress(addr);
				btService.connect();
				int nCircleCount = 0;
				// Polls once a second, so timeout is roughly the wait in seconds. A timeout of 0
				// checks the state once without waiting.
				while (nCircleCount < timeout) {
					if (btService.getState() != BluetoothService.STATE_CONNECTED) {
						Misc.Sleep(1000L);
						nCircleCount++;
						continue;
					}
					break;
				}
				Log.i("uninpay",
						"connect blue state: "
								+ String.valueOf(btService.getState()));
				// The outcome is the state at the end of the wait; a connection still in progress
				// then reports false.
				connectResult.bConnected = (btService.getState() == BluetoothService.STATE_CONNECTED);
				return connectResult;

			}
		}
	}

	public static ConnectPosResult connectPos(Context context, String addr) {
		// Fixed wait of 30 polls of one second each.
		int timeout = 30;
		return connectPosEx(context, addr, timeout);
	}

	/**
	 * Connects to the first paired device with the given name.
	 */
	public static ConnectPosResult connectPosByName(Context context,
			String name, int timeout) {
		// Looks only at bonded devices; unpaired devices in range are never tried.
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

		for (BluetoothDevice device : pairedDevices) {
			Log.i("connectPosByName:", " name0" + device.getName() + "  "+ name);
			// Names must match exactly, and devices whose name is null are skipped. The first
			// match in the set's iteration order is used even if its connect fails.
			if (device.getName() != null && device.getName().equals(name)) {
				Log.i("connectPosByName:", " name" + device.getName());
				return connectPosEx(context, device.getAddress(), timeout);
			}
		}
		Log.i("connectPosByName:", " name=" + "-1");
		// No bonded device with that name gives bConnected false without any connection attempt.
		ConnectPosResult connectResult = new ConnectPosResult();
		connectResult.bConnected = false;

		return connectResult;
	}

	public static void disconnectPos(Context context) {
		BluetoothService btService = BluetoothService.getInstance(context);

		// Disconnects only when connected, so any other state is left alone.
		if (btService.getState() == BluetoothService.STATE_CONNECTED) {
			btService.disconnect();
		}
	}

	/**
	 * Reports only whether the shared service is in STATE_CONNECTED; it sends nothing to the POS.
	 */
	public static boolean posConnected(Context context) {
		BluetoothService btService = BluetoothService.getInstance(context);
		Log.i("uninpay",
				"posConnected1: " + String.valueOf(btService.getState()));
		if (btService.getState() == BluetoothService.STATE_CONNECTED)
			return true;
		else
			return false;
	}

	public static void CancelComm(Context context) {
		// Builds a new XnSDKManager for the call and asks it to cancel.
		XnSDKManager manager = new XnSDKManager(context);
		manager.Cancel();

	}

	public static String SDKVer(Context context) {
		// Builds a new XnSDKManager and returns its version string.
		XnSDKManager manager = new XnSDKManager(context);
		return manager.GetVersion();

	}
}
