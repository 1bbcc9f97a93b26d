/*
 * Runs one whole card sale through the BluetoothControler API and prints each result instead of
 * asserting it. A PosTerminal is installed through PosHost with a swiped card and a typed PIN
 * ready, and the app connects by the paired name. The steps go in this order: read terminal info,
 * load the KEK, the main key and the work keys, select key index 0, open the reader, read the
 * magnetic card, take the PIN, compute a MAC, beep and disconnect.
 */
package com.renlario.minipos.example;

import android.content.Context;

import com.renlario.minipos.pub.BluetoothCommEnum.KEKTYPE;
import com.renlario.minipos.pub.BluetoothCommEnum.KEYINDEX;
import com.renlario.minipos.pub.BluetoothCommEnum.MACALG;
import com.renlario.minipos.pub.BluetoothCommEnum.MAINKEYENCRYPT;
import com.renlario.minipos.pub.BluetoothCommEnum.MAINKEYTYPE;
import com.renlario.minipos.pub.BluetoothCommEnum.OPENCARDTYPE;
import com.renlario.minipos.pub.BluetoothCommEnum.PANMASK;
import com.renlario.minipos.pub.BluetoothCommEnum.READCARDTRACK;
import com.renlario.minipos.pub.BluetoothCommEnum.WORKKEYTYPE;
import com.renlario.minipos.pub.BluetoothControler;
import com.renlario.minipos.pub.CalMacResult;
import com.renlario.minipos.pub.InputPinResult;
import com.renlario.minipos.pub.OpenCardReaderResult;
import com.renlario.minipos.pub.ReadMagcardResult;
import com.renlario.minipos.pub.ReadPosInfoResult;
import com.renlario.minipos.stubs.PosHost;
import com.renlario.minipos.stubs.PosTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the SDK, run under Robolectric against the POS stand-in (no card reader
 * exists here): mvn -B test -Dtest=PosExample. Not a test: it only prints each result.
 */
@RunWith(RobolectricTestRunner.class)
public class PosExample {

	@Test
	public void run() throws Exception {
		// the POS: its settings, the card that will be swiped and the PIN typed on its keypad
		PosTerminal pos = PosHost.install(new PosTerminal("MP0000001234567", "1.0.7", "demo reader"));
		// Track 2 holds PAN 6222021234567890123, then '=', expiry 2512 and service code 201, as
		// CardTest confirms. No track 3 is given.
		pos.insertMagCard("6222021234567890123=25122011234567890", null);
		// The PIN is queued on the keypad before InputPin asks for it; four digits come back as
		// pwdLen 4.
		pos.typePin("1234");
		Context context = RuntimeEnvironment.getApplication();

		System.out.println("SDK " + BluetoothControler.SDKVer(context));
		// The 10 is passed with the name; ConnectionTest shows an unpaired name returning
		// bConnected false.
		System.out.println("connected: " + BluetoothControler.connectPosByName(context, PosHost.NAME, 10).bConnected);

		ReadPosInfoResult info = BluetoothControler.ReadPosInfo(context);
		System.out.println("POS " + info.commResult + " sn=" + info.sn + " version=" + info.posVer + " status=" + info.initStatus);

		// The double-length KEK is sent as two 8-byte halves, kekD1 and kekD2. Its check value is
		// computed over all 16 bytes together.
		byte[] kek = PosTerminal.hex("0123456789ABCDEFFEDCBA9876543210");
		byte[] kekD1 = PosTerminal.hex("0123456789ABCDEF");
		byte[] kekD2 = PosTerminal.hex("FEDCBA9876543210");
		System.out.println("load KEK: " + BluetoothControler.LoadKek(context, KEKTYPE.DOUBLE, kekD1, kekD2,
				PosTerminal.kvc(kek)).loadResult);
		byte[] mainKey = PosTerminal.hex("1C1C1C1C1C1C1C1C");
		// The single-length main key goes to index 0 marked as KEK-encrypted, with an 8-byte zero
		// array as the fifth argument and its own check value.
		System.out.println("load main key: " + BluetoothControler.LoadMainKey(context, MAINKEYENCRYPT.KEK,
				KEYINDEX.INDEX0, MAINKEYTYPE.SIGNALE, mainKey, new byte[8], PosTerminal.kvc(mainKey)).loadResult);
		byte[] pinKey = PosTerminal.hex("2A2A2A2A2A2A2A2A");
		byte[] macKey = PosTerminal.hex("3B3B3B3B3B3B3B3B");
		// The 24-byte work key block is laid out as PIN key at 0..7, its first 4 check-value bytes
		// at 8..11, MAC key at 12..19 and its check bytes at 20..23. The full length is passed as
		// the count.
		byte[] keystr = new byte[24];
		System.arraycopy(pinKey, 0, keystr, 0, 8);
		System.arraycopy(PosTerminal.kvc(pinKey), 0, keystr, 8, 4);
		System.arraycopy(macKey, 0, keystr, 12, 8);
		System.arraycopy(PosTerminal.kvc(macKey), 0, keystr, 20, 4);
		System.out.println("load work keys: " + BluetoothControler.LoadWorkKey(context, KEYINDEX.INDEX0,
				WORKKEYTYPE.SIGNALE, keystr, keystr.length).loadResult);
		// Index 0 is selected to match the index the main and work keys were loaded under.
		System.out.println("select key 0: " + BluetoothControler.SetKeyIndex(context, KEYINDEX.INDEX0).setResult);

		// The 30 is the card wait. CardTest shows a wait of 1 with no card ending as USERCACEL.
		OpenCardReaderResult card = BluetoothControler.OpenCardReader(context, "SALE", 1250, 30,
				OPENCARDTYPE.COMBINED, "Swipe or insert card");
		System.out.println("card: " + card.commResult + " " + card.cardType);
		// MASK keeps the first six and last four PAN digits, so this prints 622202*********0123.
		ReadMagcardResult mag = BluetoothControler.ReadMagcard(context, READCARDTRACK.COMBINED, PANMASK.MASK);
		System.out.println("PAN " + mag.sPan + " expiry " + mag.sExpData + " track 2 " + mag.sTrack2);

		// The PAN is passed as digits only, the same 19 digits read from track 2.
		InputPinResult pin = BluetoothControler.InputPin(context, (byte) 6, (byte) 60, "6222021234567890123");
		System.out.println("PIN " + pin.keyType + " length " + pin.pwdLen + " block " + PosTerminal.hexText(pin.pinBlock));

		byte[] message = "0200 sale 12.50".getBytes();
		// X99 MAC over the raw message bytes, with their length.
		CalMacResult mac = BluetoothControler.CalMac(context, MACALG.X99, message, message.length);
		System.out.println("MAC " + PosTerminal.hexText(mac.macvalue));

		System.out.println("beep: " + BluetoothControler.Beep(context, 1, 2000, 200, 100).commResult);
		// After this, posConnected reports false, as ConnectionTest checks too.
		BluetoothControler.disconnectPos(context);
		System.out.println("connected: " + BluetoothControler.posConnected(context));
		pos.close();
	}
}
