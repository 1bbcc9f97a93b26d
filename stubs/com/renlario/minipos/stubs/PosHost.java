// The Android host's side of the POS stand-in under Robolectric: test set-up, not part of the SDK.
package com.renlario.minipos.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.renlario.minipos.bluetooth.BluetoothService;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.util.ReflectionHelpers;

/**
 * The Android host's side of the POS stand-in under Robolectric: the adapter on, the POS a paired
 * device with a name and an address, and the PosTerminal attached to the socket that Robolectric
 * serves for it. Robolectric gives every test a new application and adapter, so the SDK's
 * BluetoothService, which keeps the first context it was given, is dropped here first.
 */
public class PosHost {

	public static final String NAME = "MiniPOS-Stand-in";
	public static final String ADDRESS = "00:11:22:33:44:55";

	public static PosTerminal install(PosTerminal terminal) throws IOException {
		ReflectionHelpers.setStaticField(BluetoothService.class, "service", null);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		terminal.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
		return terminal;
	}
}
