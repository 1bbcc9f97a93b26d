/*
 * Base for the tests that talk to a terminal over Robolectric's Bluetooth. installPos attaches a
 * new PosTerminal through PosHost, and closeLink disconnects the SDK and stops that terminal.
 * Subclasses call connect() from their own @Before, which JUnit runs after installPos, so the
 * socket already has its terminal when the SDK opens it. loadKeys() sets up the key state the PIN
 * and MAC tests need.
 */
package com.renlario.minipos.pub;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renlario.minipos.pub.BluetoothCommEnum.KEYINDEX;
import com.renlario.minipos.pub.BluetoothCommEnum.MAINKEYENCRYPT;
import com.renlario.minipos.pub.BluetoothCommEnum.MAINKEYTYPE;
import com.renlario.minipos.pub.BluetoothCommEnum.WORKKEYTYPE;
import com.renlario.minipos.stubs.PosHost;
import com.renlario.minipos.stubs.PosTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every test gets a fresh POS stand-in and leaves the link closed. */
@RunWith(RobolectricTestRunner.class)
public abstract class PosTestBase {

	/**
	 * The two halves of the double main key; PIN_KEY and MAC_KEY are single 8-byte work keys.
	 */
	static final byte[] MAIN_D1 = PosTerminal.hex("0123456789ABCDEF");
	static final byte[] MAIN_D2 = PosTerminal.hex("FEDCBA9876543210");
	static final byte[] PIN_KEY = PosTerminal.hex("1111111111111111");
	static final byte[] MAC_KEY = PosTerminal.hex("2222222222222222");

	protected Context context;
	protected PosTerminal pos;

	@Before
	public void installPos() throws Exception {
		context = RuntimeEnvironment.getApplication();
		pos = PosHost.install(new PosTerminal("SN0001", "V2.1", "stand-in"));
	}

	@After
	public void closeLink() {
		// close() ends the terminal's serving loop, and bumping waitGeneration also ends any card
		// wait still pending.
		BluetoothControler.disconnectPos(context);
		pos.close();
	}

	protected void connect() {
		// Fails the test at once if the link to PosHost.ADDRESS does not come up.
		assertTrue(BluetoothControler.connectPosEx(context, PosHost.ADDRESS, 5).bConnected);
	}

	static byte[] concat(byte[]... parts) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (byte[] p : parts) {
			// ByteArrayOutputStream.writeBytes needs Java 11 or later.
			out.writeBytes(p);
		}
		return out.toByteArray();
	}

	/** A double main key at index 1, single PIN and MAC keys under it, index 1 selected. */
	protected void loadKeys() {
		// The check value of a double key is taken over all 16 bytes.
		byte[] mainKey = concat(MAIN_D1, MAIN_D2);
		assertTrue(BluetoothControler.LoadMainKey(context, MAINKEYENCRYPT.KEK, KEYINDEX.INDEX1,
				MAINKEYTYPE.DOUBLE, MAIN_D1, MAIN_D2, PosTerminal.kvc(mainKey)).loadResult);
		// 24 bytes: the PIN key, its check value, the MAC key and its check value. The terminal
		// accepts work keys only under an index that already holds a main key, so the main key is
		// loaded first.
		byte[] keystr = concat(PIN_KEY, PosTerminal.kvc(PIN_KEY), MAC_KEY, PosTerminal.kvc(MAC_KEY));
		assertTrue(BluetoothControler.LoadWorkKey(context, KEYINDEX.INDEX1, WORKKEYTYPE.SIGNALE,
				keystr, keystr.length).loadResult);
		// The terminal's PIN and MAC commands use the work keys of the selected index.
		assertTrue(BluetoothControler.SetKeyIndex(context, KEYINDEX.INDEX1).setResult);
	}
}
