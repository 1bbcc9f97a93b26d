/*
 * Runs the SDK's device commands (info, random number, merchant and terminal codes, beep, clock,
 * reset, power) over a Bluetooth link to the PosTerminal that PosTestBase installs. Each test
 * checks both the result the SDK returns and what the terminal recorded. JUnit runs the base
 * class's @Before first, so the terminal is attached before link() connects.
 */
package com.renlario.minipos.pub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlario.minipos.pub.BluetoothCommEnum.BLUETOOTHCOMMRET;
import com.renlario.minipos.pub.BluetoothCommEnum.POSSTATUS;
import com.renlario.minipos.pub.BluetoothCommEnum.POWERACTION;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class DeviceTest extends PosTestBase {

	@Before
	public void link() {
		connect();
	}

	@Test
	public void readPosInfo() {
		ReadPosInfoResult r = BluetoothControler.ReadPosInfo(context);
		assertEquals(BLUETOOTHCOMMRET.NOERROR, r.commResult);
		// The terminal sends the serial number space-padded to 15 bytes, so this expects the SDK
		// to hand it back without the padding.
		assertEquals("SN0001", r.sn);
		// No key is loaded yet, so the terminal reports status byte 0xFF, which UpayPubTest maps
		// to DEFAULT.
		assertEquals(POSSTATUS.DEFAULT, r.initStatus);
		assertEquals("V2.1", r.posVer);
		assertEquals("stand-in", r.customInfo);
	}

	@Test
	public void replySplitInsideLengthIsRead() {
		// Each reply is now written in two pieces. The first is 3 bytes ('X', 'N' and the first
		// BCD length byte); after a 300 ms pause comes the rest. The SDK must therefore keep
		// reading while the length is only half there.
		pos.splitRepliesAfter(3);
		CommBlue.SetTimeout(3);
		try {
			assertEquals("SN0001", BluetoothControler.ReadPosInfo(context).sn);
		} finally {
			// Put back in finally so that a failed assertion does not leave the short timeout set
			// for the tests that follow.
			CommBlue.SetTimeout(60);
		}
	}

	@Test
	public void getRandomNum() {
		GetRandomResult first = BluetoothControler.GetRandomNum(context);
		assertEquals(BLUETOOTHCOMMRET.NOERROR, first.commResult);
		// The terminal draws 8 fresh bytes from SecureRandom on each call, so two calls are not
		// expected to give equal bytes.
		assertFalse(Arrays.equals(first.randomNum, BluetoothControler.GetRandomNum(context).randomNum));
	}

	@Test
	public void merchantAndTerminalCodesComeBackAsSet() {
		// 15 merchant digits plus 8 terminal digits make the 23 bytes the terminal requires. A
		// payload of any other length gets status "03".
		assertEquals(BLUETOOTHCOMMRET.NOERROR, BluetoothControler.SetMTCode(context, "898310048161234", "10700021").commResult);
		GetMTCodeResult r = BluetoothControler.GetMTCode(context);
		assertEquals(BLUETOOTHCOMMRET.NOERROR, r.commResult);
		assertEquals("898310048161234", r.mcode);
		assertEquals("10700021", r.tcode);
	}

	@Test
	public void beepSendsItsFourValues() throws Exception {
		assertEquals(BLUETOOTHCOMMRET.NOERROR, BluetoothControler.Beep(context, 3, 2700, 300, 150).commResult);
		// The terminal reads each value as two big-endian bytes, so 2700 (0x0A8C) only comes back
		// whole if both bytes are sent.
		assertArrayEquals(new int[] { 3, 2700, 300, 150 }, pos.lastBeep);
	}

	@Test
	public void dateTimeComesBackAsSet() {
		assertEquals(BLUETOOTHCOMMRET.NOERROR, BluetoothControler.SetDatetime(context, "20261216093015").commResult);
		GetDateTimeResult r = BluetoothControler.GetDatetime(context);
		assertEquals(BLUETOOTHCOMMRET.NOERROR, r.commResult);
		assertEquals("20261216093015", r.datetime);
	}

	@Test
	public void resetPosReachesPos() throws Exception {
		assertEquals(BLUETOOTHCOMMRET.NOERROR, BluetoothControler.ResetPos(context).commResult);
		// Polls up to 100 × 20 ms = 2 s for the terminal's counter, instead of reading it once
		// just after ResetPos returns.
		for (int i = 0; i < 100 && pos.resetCount == 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(1, pos.resetCount);
		// The link is expected to survive the reset.
		assertTrue(BluetoothControler.posConnected(context));
	}

	@Test
	public void poweroffOrSuspend() {
		assertEquals(BLUETOOTHCOMMRET.NOERROR, BluetoothControler.PoweroffPos(context, POWERACTION.SUSPEND).commResult);
		// The terminal stores the raw action byte: SUSPEND arrives as 2 and POWEROFF as 1.
		assertEquals(2, pos.powerAction);
		assertEquals(BLUETOOTHCOMMRET.NOERROR, BluetoothControler.PoweroffPos(context, POWERACTION.POWEROFF).commResult);
		assertEquals(1, pos.powerAction);
	}
}
