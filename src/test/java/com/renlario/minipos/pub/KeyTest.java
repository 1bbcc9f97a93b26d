/*
 * Checks key loading and the key operations on the PosTerminal. A key is stored only when its
 * 4-byte check value matches, and the status ReadPosInfo reports follows what is stored: any work
 * key gives WORKKEYLOAD, else any main key gives MAINKEYLOAD, else a KEK gives KEKLOAD, else
 * DEFAULT. The PIN and MAC tests first call loadKeys so that work keys exist at the selected
 * index. They then compare the terminal's output with values computed here by the same DES rules.
 */
package com.renlario.minipos.pub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlario.minipos.pub.BluetoothCommEnum.BLUETOOTHCOMMRET;
import com.renlario.minipos.pub.BluetoothCommEnum.KEKTYPE;
import com.renlario.minipos.pub.BluetoothCommEnum.KEYINDEX;
import com.renlario.minipos.pub.BluetoothCommEnum.MACALG;
import com.renlario.minipos.pub.BluetoothCommEnum.MAINKEYENCRYPT;
import com.renlario.minipos.pub.BluetoothCommEnum.MAINKEYTYPE;
import com.renlario.minipos.pub.BluetoothCommEnum.POSKEYTYPE;
import com.renlario.minipos.pub.BluetoothCommEnum.POSSTATUS;
import com.renlario.minipos.pub.BluetoothCommEnum.WORKKEYTYPE;
import com.renlario.minipos.stubs.PosTerminal;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;

public class KeyTest extends PosTestBase {

	/**
	 * An 8-byte track key, added to the PIN and MAC keys only in the DOUBLEMAG load below.
	 */
	private static final byte[] TRACK_KEY = PosTerminal.hex("3333333333333333");

	@Before
	public void link() {
		connect();
	}

	@Test
	public void loadKekWithMatchingCheckValue() {
		byte[] d1 = PosTerminal.hex("0F0E0D0C0B0A0908");
		// SIGNALE goes out with a zero second half. The terminal takes type byte 1 as single and
		// keeps d1 alone, so kvc(d1) is the check value that matches.
		LoadKekResult r = BluetoothControler.LoadKek(context, KEKTYPE.SIGNALE, d1, new byte[8], PosTerminal.kvc(d1));
		assertEquals(BLUETOOTHCOMMRET.NOERROR, r.commResult);
		assertTrue(r.loadResult);
		assertEquals(POSSTATUS.KEKLOAD, BluetoothControler.ReadPosInfo(context).initStatus);
	}

	@Test
	public void keyWithWrongCheckValueIsRefused() {
		// A wrong check value gets the KEK refused, so the terminal stores none.
		assertFalse(BluetoothControler.LoadKek(context, KEKTYPE.DOUBLE, MAIN_D1, MAIN_D2, new byte[4]).loadResult);
		// The main key is checked against the other half's check value. The terminal still answers
		// status "00" with result 1, so the exchange is NOERROR while loadResult is false. With
		// neither a KEK nor a main key stored, the status stays DEFAULT.
		LoadMainKeyResult r = BluetoothControler.LoadMainKey(context, MAINKEYENCRYPT.KEK, KEYINDEX.INDEX2,
				MAINKEYTYPE.SIGNALE, MAIN_D1, new byte[8], PosTerminal.kvc(MAIN_D2));
		assertEquals(BLUETOOTHCOMMRET.NOERROR, r.commResult);
		assertFalse(r.loadResult);
		assertEquals(POSSTATUS.DEFAULT, BluetoothControler.ReadPosInfo(context).initStatus);
	}

	@Test
	public void loadMainKey() {
		// For a DOUBLE key the check value covers all 16 bytes, MAIN_D1 followed by MAIN_D2.
		LoadMainKeyResult r = BluetoothControler.LoadMainKey(context, MAINKEYENCRYPT.MAINKEY, KEYINDEX.INDEX3,
				MAINKEYTYPE.DOUBLE, MAIN_D1, MAIN_D2, PosTerminal.kvc(concat(MAIN_D1, MAIN_D2)));
		assertEquals(BLUETOOTHCOMMRET.NOERROR, r.commResult);
		assertTrue(r.loadResult);
		assertEquals(POSSTATUS.MAINKEYLOAD, BluetoothControler.ReadPosInfo(context).initStatus);
	}

	@Test
	public void loadWorkKeysOfEachType() {
		loadKeys();
		byte[] pin = concat(PIN_KEY, MAIN_D2);
		byte[] mac = concat(MAC_KEY, MAIN_D1);
		byte[] track = concat(TRACK_KEY, MAIN_D1);
		// dbl is 40 bytes: a 16-byte PIN key, its 4-byte check value, a 16-byte MAC key and its
		// check value. dblMag appends a 16-byte track key and its check value to make 60.
		byte[] dbl = concat(pin, PosTerminal.kvc(pin), mac, PosTerminal.kvc(mac));
		byte[] dblMag = concat(dbl, track, PosTerminal.kvc(track));
		LoadWorkKeyResult r = BluetoothControler.LoadWorkKey(context, KEYINDEX.INDEX1, WORKKEYTYPE.DOUBLE, dbl, 40);
		assertEquals(BLUETOOTHCOMMRET.NOERROR, r.commResult);
		assertTrue(r.loadResult);
		assertTrue(BluetoothControler.LoadWorkKey(context, KEYINDEX.INDEX1, WORKKEYTYPE.DOUBLEMAG, dblMag, 60).loadResult);
		// Flips the low bit of byte 59, the last byte of the track key's check value. The terminal
		// then refuses the whole set.
		dblMag[59] ^= 1;
		assertFalse(BluetoothControler.LoadWorkKey(context, KEYINDEX.INDEX1, WORKKEYTYPE.DOUBLEMAG, dblMag, 60).loadResult);
		// The refused load leaves index 1's earlier work keys in place, so the status is still
		// WORKKEYLOAD.
		assertEquals(POSSTATUS.WORKKEYLOAD, BluetoothControler.ReadPosInfo(context).initStatus);
	}

	@Test
	public void workKeysOfWrongLengthAreNotSent() {
		assertTrue(BluetoothControler.LoadMainKey(context, MAINKEYENCRYPT.KEK, KEYINDEX.INDEX1,
				MAINKEYTYPE.SIGNALE, MAIN_D1, new byte[8], PosTerminal.kvc(MAIN_D1)).loadResult);
		// keystr is 24 bytes (8 + 4 + 8 + 4). SIGNALE is told 40, and the other types are given 24
		// where they carry 40 or 60. Each length therefore disagrees with its type.
		byte[] keystr = concat(PIN_KEY, PosTerminal.kvc(PIN_KEY), MAC_KEY, PosTerminal.kvc(MAC_KEY));
		for (WORKKEYTYPE type : WORKKEYTYPE.values()) {
			LoadWorkKeyResult r = BluetoothControler.LoadWorkKey(context, KEYINDEX.INDEX1, type, keystr,
					type == WORKKEYTYPE.SIGNALE ? 40 : 24);
			// The MAINKEYLOAD check below shows that no work key reached the terminal for any
			// type.
			assertEquals(BLUETOOTHCOMMRET.OTHERERR, r.commResult);
			assertFalse(r.loadResult);
		}
		assertEquals(POSSTATUS.MAINKEYLOAD, BluetoothControler.ReadPosInfo(context).initStatus);
	}

	@Test
	public void failedExchangeLoadsNothing() {
		// With the link closed first, both calls come back CONNDISCONNECT with a false result
		// rather than a stored key.
		BluetoothControler.disconnectPos(context);
		byte[] keystr = concat(PIN_KEY, PosTerminal.kvc(PIN_KEY), MAC_KEY, PosTerminal.kvc(MAC_KEY));
		LoadWorkKeyResult load = BluetoothControler.LoadWorkKey(context, KEYINDEX.INDEX1, WORKKEYTYPE.SIGNALE, keystr, 24);
		assertEquals(BLUETOOTHCOMMRET.CONNDISCONNECT, load.commResult);
		assertFalse(load.loadResult);
		SetKeyIndexResult set = BluetoothControler.SetKeyIndex(context, KEYINDEX.INDEX1);
		assertEquals(BLUETOOTHCOMMRET.CONNDISCONNECT, set.commResult);
		assertFalse(set.setResult);
	}

	@Test
	public void setKeyIndexOnlyWhereMainKeyIs() {
		loadKeys();
		// No main key was loaded at INDEX4, and the terminal only switches to an index that holds
		// one.
		assertFalse(BluetoothControler.SetKeyIndex(context, KEYINDEX.INDEX4).setResult);
		SetKeyIndexResult r = BluetoothControler.SetKeyIndex(context, KEYINDEX.INDEX1);
		assertEquals(BLUETOOTHCOMMRET.NOERROR, r.commResult);
		assertTrue(r.setResult);
	}

	@Test
	public void inputPinReturnsPosPinBlock() {
		loadKeys();
		pos.typePin("123456");
		// 12 is the longest PIN the terminal accepts; a longer one gets status "02". The terminal
		// reads the next byte and ignores it.
		InputPinResult r = BluetoothControler.InputPin(context, (byte) 12, (byte) 30, "6222021234567890123");
		assertEquals(BLUETOOTHCOMMRET.NOERROR, r.commResult);
		assertEquals(POSKEYTYPE.OK, r.keyType);
		assertEquals(6, r.pwdLen);
		// This follows ISO 9564 format 0. The PIN field is 0, then length 6, the digits and F
		// padding. The PAN field is 0000 followed by the 12 PAN digits before the check digit,
		// here 123456789012 from ...90123. The XOR of the two is DES-encrypted under PIN_KEY, the
		// single key that loadKeys stored.
		byte[] clear = PosTerminal.hex("06123456FFFFFFFF");
		byte[] pan = PosTerminal.hex("0000123456789012");
		for (int i = 0; i < 8; i++) {
			clear[i] ^= pan[i];
		}
		assertArrayEquals(PosTerminal.encrypt(PIN_KEY, clear), r.pinBlock);
	}

	@Test
	public void inputPinWithoutDigitsOrCancelled() {
		loadKeys();
		pos.typePin("");
		InputPinResult none = BluetoothControler.InputPin(context, (byte) 6, (byte) 30, "6222021234567890123");
		assertEquals(POSKEYTYPE.OK, none.keyType);
		assertEquals(0, none.pwdLen);
		// The terminal replies with eight zero bytes for an empty PIN. This expects 0xFF in each
		// byte, so the SDK does not pass that block through unchanged.
		byte[] ff = new byte[8];
		Arrays.fill(ff, (byte) 0xff);
		assertArrayEquals(ff, none.pinBlock);
		// Cancel stays pressed until the next typePin. The terminal answers status "00" with key
		// type 1, so a NOERROR exchange reports CANCEL.
		pos.pressCancel();
		InputPinResult cancelled = BluetoothControler.InputPin(context, (byte) 6, (byte) 30, "6222021234567890123");
		assertEquals(BLUETOOTHCOMMRET.NOERROR, cancelled.commResult);
		assertEquals(POSKEYTYPE.CANCEL, cancelled.keyType);
	}

	@Test
	public void calMacOverFirstMsgLenBytes() throws Exception {
		loadKeys();
		// The first 30 characters, up to "bytes", are the part that is MACed; the text from '|' on
		// lies past msgLen.
		byte[] msg = "0200 payment message, 30 bytes|tail not MACed".getBytes();
		CalMacResult r = BluetoothControler.CalMac(context, MACALG.X99, msg, 30);
		assertEquals(BLUETOOTHCOMMRET.NOERROR, r.commResult);
		Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
		cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MAC_KEY, "DES"), new IvParameterSpec(new byte[8]));
		// X9.9 is DES in CBC from a zero IV, over the data zero-padded to a multiple of 8. The 30
		// bytes become 32, and the MAC is the last block, bytes 24 to 31. The terminal's alg 1
		// loop chains the blocks the same way.
		byte[] out = cbc.doFinal(Arrays.copyOf(Arrays.copyOf(msg, 30), 32));
		assertArrayEquals(Arrays.copyOfRange(out, 24, 32), r.macvalue);
	}
}
