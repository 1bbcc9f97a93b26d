/*
 * Tests the Bluetooth link lifecycle through BluetoothControler and BluetoothService under
 * Robolectric. It covers connecting by address and by paired name, ending the link by call, by
 * system ACL broadcast or by a failing read, timeouts, cancel, and the error each layer returns
 * with no link. broadcast() drains the main looper and then scans the intents the application has
 * sent.
 */
package com.renlario.minipos.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.renlario.minipos.bluetooth.BluetoothService;
import com.renlario.minipos.manager.XnSDKManager;
import com.renlario.minipos.pub.BluetoothCommEnum.BLUETOOTHCOMMRET;
import com.renlario.minipos.pub.BluetoothCommEnum.OPENCARDTYPE;
import com.renlario.minipos.stubs.PosHost;
import com.renlario.minipos.util.XnUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ConnectionTest extends PosTestBase {

	private boolean broadcast(String action) {
		// Idle the main looper first so queued broadcasts are recorded before the intent list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.stream().anyMatch(i -> action.equals(i.getAction()));
	}

	@Test
	public void connectPosByAddressReportsConnected() {
		assertTrue(BluetoothControler.connectPos(context, PosHost.ADDRESS).bConnected);
		assertTrue(BluetoothControler.posConnected(context));
		assertTrue(broadcast(BluetoothService.ACTION_BLUETOOTH_CONNECTED));
	}

	@Test
	public void connectPosByNameFindsOnlyPairedName() {
		// An unpaired name fails within its 2 and leaves the link down.
		assertFalse(BluetoothControler.connectPosByName(context, "Other-POS", 2).bConnected);
		assertFalse(BluetoothControler.posConnected(context));
		assertTrue(BluetoothControler.connectPosByName(context, PosHost.NAME, 5).bConnected);
		assertEquals(BLUETOOTHCOMMRET.NOERROR, BluetoothControler.ReadPosInfo(context).commResult);
	}

	@Test
	public void disconnectPosEndsLink() {
		connect();
		BluetoothControler.disconnectPos(context);
		assertFalse(BluetoothControler.posConnected(context));
		assertTrue(broadcast(BluetoothService.ACTION_BLUETOOTH_DISCONNECTED));
	}

	@Test
	public void systemAclDisconnectEndsLink() {
		connect();
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		// Idle so the registered receiver handles the ACL broadcast before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(BluetoothControler.posConnected(context));
	}

	@Test
	public void linkLostWhileReadingReportsDisconnect() throws Exception {
		connect();
		// Reflection swaps the connect thread's input stream for one that throws. The test then
		// polls up to 50 × 20 ms, one second, for the link to drop.
		Object thread = ReflectionHelpers.getField(BluetoothService.getInstance(context), "mConnectThread");
		ReflectionHelpers.setField(thread, "mmInStream", new InputStream() {
			public int read() throws IOException {
				throw new IOException("out of range");
			}

			public int available() throws IOException {
				throw new IOException("out of range");
			}
		});
		for (int i = 0; i < 50 && BluetoothControler.posConnected(context); i++) {
			Thread.sleep(20);
		}
		assertFalse(BluetoothControler.posConnected(context));
		assertTrue(broadcast(BluetoothService.ACTION_BLUETOOTH_DISCONNECTED));
	}

	@Test
	public void disconnectWhileConnectingReturns() throws Exception {
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PosHost.ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// Blocks connect on the SPP socket for the terminal address, so connectPosEx with 0
		// returns not connected while the attempt hangs.
		shadowOf(socket).blockConnect();
		assertFalse(BluetoothControler.connectPosEx(context, PosHost.ADDRESS, 0).bConnected);
		Thread.sleep(300);
		Thread disconnecting = new Thread(() -> BluetoothService.getInstance(context).disconnect());
		disconnecting.start();
		Thread.sleep(300);
		// With disconnect already waiting, the connect is released; disconnect has to finish
		// within 3 seconds and leave the link down.
		shadowOf(socket).unblockConnect();
		disconnecting.join(3000);
		assertFalse(disconnecting.isAlive());
		assertFalse(BluetoothControler.posConnected(context));
	}

	@Test
	public void commandsFailCleanlyWhenNotConnected() {
		// With no link, each layer answers with its own code: -121 from CommBlue, CONNDISCONNECT
		// from BluetoothControler, -105 from XnSDKManager.
		HashMap<String, Object> hm = CommBlue.blue_comm_prc(context, 257, new HashMap<String, Object>());
		assertEquals(-121, XnUtils.getByte(hm, "result"));
		assertEquals(BLUETOOTHCOMMRET.CONNDISCONNECT, BluetoothControler.ReadPosInfo(context).commResult);
		assertEquals(-105, XnUtils.getByte(new XnSDKManager(context).GetData(257, new HashMap<String, Object>()), "result"));
	}

	@Test
	public void unansweredCommandTimesOut() {
		connect();
		// A link timeout of 1 is shorter than the card wait of 5, so TIMEOUT is reported, the
		// opposite of noCardWithinCallersTimeout.
		CommBlue.SetTimeout(1);
		try {
			assertEquals(BLUETOOTHCOMMRET.TIMEOUT, BluetoothControler.OpenCardReader(context, "SALE", 100, 5,
					OPENCARDTYPE.COMBINED, "swipe").commResult);
		} finally {
			CommBlue.SetTimeout(60);
		}
	}

	@Test
	public void cancelEndsWaitingCommandAndResetsPos() throws Exception {
		connect();
		AtomicReference<OpenCardReaderResult> result = new AtomicReference<OpenCardReaderResult>();
		Thread waiting = new Thread(() -> result.set(BluetoothControler.OpenCardReader(context, "SALE", 100, 30,
				OPENCARDTYPE.COMBINED, "swipe")));
		waiting.start();
		// The 1.5 s pause lets OpenCardReader start waiting. CancelComm must end it with CANCEL
		// and raise the terminal's resetCount by exactly one within a second.
		Thread.sleep(1500);
		int resets = pos.resetCount;
		BluetoothControler.CancelComm(context);
		waiting.join(5000);
		assertEquals(BLUETOOTHCOMMRET.CANCEL, result.get().commResult);
		for (int i = 0; i < 50 && pos.resetCount == resets; i++) {
			Thread.sleep(20);
		}
		assertEquals(resets + 1, pos.resetCount);
	}

	@Test
	public void sdkVersionIsReported() {
		assertTrue(BluetoothControler.SDKVer(context).contains("SDK"));
	}
}
