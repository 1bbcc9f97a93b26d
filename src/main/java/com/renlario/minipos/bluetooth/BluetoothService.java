/*
 * Manages a single RFCOMM link to the device at a set address and turns its byte stream into
 * framed replies for a data callback. connect() starts a worker thread that opens the socket,
 * broadcasts the result, then polls the input stream and assembles frames. Complete frames go to
 * MessageFactory together with the command last passed to send(). send() writes on the caller's
 * thread through that worker's output stream. disconnect() stops the worker, waits for it to
 * finish and unregisters the receiver; it runs when called directly or when the system reports an
 * ACL disconnect.
 */
package com.renlario.minipos.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.renlario.minipos.manager.MessageFactory;
import com.renlario.minipos.manager.XnSDKManager;
import com.renlario.minipos.util.Logger;
import com.renlario.minipos.util.XnSetting;
import com.renlario.minipos.util.XnUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BluetoothService {

	private static final String TAG = "BluetoothService";

	private static final UUID BT_UUID_SECURE = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter mAdapter = null;

	private ConnectThread mConnectThread = null;

	private String address = null;

	public static final int STATE_NONE = 0;

	public static final int STATE_CONNECTED = 1;

	public static final int STATE_DISCONNECTED = 2;

	public static final int STATE_ERROR = 3;
	
	public static final String ACTION_BLUETOOTH_CONNECTED = "com.renlario.bluetooth.connect";
	
	public static final String ACTION_BLUETOOTH_DISCONNECTED = "com.renlario.bluetooth.disconnect";
	
	public static final String ACTION_BLUETOOTH_CONNECT_FAIL = "com.renlario.bluetooth.connect_fail";
	
	/**
	 * Volatile because the worker thread writes it and send() reads it on the caller's thread;
	 * only STATE_CONNECTED lets send() write.
	 */
	private volatile int mState = STATE_NONE;

	private static BluetoothService service = null;

	/**
	 * Receives every result map, including the failure maps built here; it is called without a
	 * null check, so it must be set before send() or before a frame arrives.
	 */
	private XnSDKManager.DataCallback callback;

	/**
	 * Command of the last send(); the reader passes it to MessageFactory so a reply is parsed for
	 * that command.
	 */
	private int cmd = -1;
	/**
	 * Set by the worker when it stops on an error rather than on a requested stop; run() uses it
	 * to decide whether to tear the link down itself.
	 */
	private boolean isBreak = false;
	/**
	 * Expected total length of the frame being assembled and how many of its bytes are stored so
	 * far; both return to 0 after each full frame.
	 */
	int len = 0, inCount = 0;
	byte[] data = null;
	
	private String name;
	
	private Context mContext;
	
	private boolean userCancel = false;

	private int id = -1;

	private BluetoothService(Context context) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mContext = context;
	}

	/**
	 * Only the first call builds the instance, so the context given then is kept and contexts
	 * passed later are ignored.
	 */
	public static synchronized BluetoothService getInstance(Context context) {
		if (service == null)
			service = new BluetoothService(context);
		return service;
	}

	public void setAddress(String address) {
		this.address = address;
	}
	
	public String getAddress()
	{
		return address;
	}
	
	public String getName() {
		return this.name;
	}

	public void setId(int id) {
		Logger.d(TAG, "bt id :" + id);
		this.id = id;
	}
	
	private void setState(int state) {
		this.mState = state;
	}

	public int getState() {
		return mState;
	}
	
	private boolean isRegister = false;
	/**
	 * Listens only for ACL disconnects, so a link dropped by the system still goes through
	 * disconnect().
	 */
	private void register()
	{
		if(!isRegister)
		{
			IntentFilter filters = new IntentFilter(); 
			filters.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			mContext.registerReceiver(mReceiver, filters);
			isRegister = true;
		}
	}
	
	/**
	 * Does nothing while a worker exists or the adapter is off; the worker clears mConnectThread
	 * itself on an error exit, which lets a later call start again.
	 */
	public synchronized void connect() {
		Logger.d(TAG, "call connect() ... ");
		// Start the thread to connect with the given device
		if (mConnectThread == null && mAdapter.isEnabled()) {
			Logger.d(TAG, "start connect Thread . ");
			if(!isRegister)
			{
				register();
				isRegister = true;
			}
			mConnectThread = new ConnectThread();
			mConnectThread.start();

		}

	}
	
	/**
	 * Blocks the caller until the worker notices the stop, which can take up to one 100 ms poll;
	 * it must not run on the worker, whose run() has to finish for cancel() to return.
	 */
	public synchronized void disconnect() {
		Logger.d(TAG, "call disconnect() ... ");
		if (mConnectThread != null && mAdapter.isEnabled()) {
			Logger.d(TAG, "start disconnect. ");

			mConnectThread.cancel();
			
			mConnectThread = null;
			setState(STATE_DISCONNECTED);
			mContext.sendBroadcast(new Intent(BluetoothService.ACTION_BLUETOOTH_DISCONNECTED));
			if(isRegister)
			{
				mContext.unregisterReceiver(mReceiver);
				isRegister = false;
			}
		}

	}
	
	public void setCancel(boolean isCancel)
	{
		userCancel = isCancel;
	}

	/**
	 * Synchronized with connect() and disconnect(), so a write cannot overlap the worker being
	 * replaced; a failed write is only logged and no result reaches the callback.
	 */
	public synchronized void send(int cmd, byte[] out, int len) {

		// Synchronize a copy of the ConnectThread
		if (mState != STATE_CONNECTED) {
			Logger.e(TAG, "Error! Bluetooth device is not connected !");
			Map<String, Object> resetMap = new HashMap<String, Object>();
			XnUtils.putByte(resetMap, "result", (byte) XnSDKManager.RESULT_BLUETOOTH_CONN_FAIL);
			callback.onDataAvaiable(resetMap);
			return;
		}
		ConnectThread r = mConnectThread;

		// Recorded before writing so a reply that arrives at once is parsed for this command.
		this.cmd = cmd;
		Logger.i(TAG, "send data1 ******** !");

		r.write(out, len);
		
		// For RESET success is reported once the write returns, without waiting for a reply
		// frame.
		if(cmd == XnSDKManager.RESET)
		{
			Map<String, Object> resetMap = new HashMap<String, Object>();
			XnUtils.putByte(resetMap, "result", (byte) XnSDKManager.RESULT_OK);
			callback.onDataAvaiable(resetMap);	
		}

	}

	public void setDatacallback(XnSDKManager.DataCallback callback) {
		this.callback = callback;
	}

	private class ConnectThread extends Thread {

		private BluetoothSocket mSocket;

		private InputStream mmInStream;

		private OutputStream mmOutStream;

		private BluetoothDevice mCurrentDevice;

		private final int NONE = 0;
		private final int START = 1;
		private final int END = 2;
		
		/**
		 * START while working, END once cancel() asks for a stop, NONE again after run() finishes;
		 * cancel() waits for that last change.
		 */
		private volatile int loop = 0;

		private final UUID CUSTOM_UUID = UUID
				.fromString("00001101-0000-1000-8000-00805F9B34FB");

		public ConnectThread() {

			mSocket = null;
			loop = NONE;
		}
		
		@Override
		public void run() {
			
			loop = START;
			
			while(loop == START)
			{
				// While the adapter is off the loop goes straight back round, without sleeping,
				// until the adapter is enabled.
				if(!(mAdapter.isEnabled()))
				{
					continue;
				}
				// get the remote device ;
				if (address == null) {
					Logger.e(TAG, "Bluetooth address is null .");
					isBreak = true;
					break;
				}
				
				mCurrentDevice = mAdapter.getRemoteDevice(address);
				name = mCurrentDevice.getName();
				if (mCurrentDevice == null || mCurrentDevice.getName() == null) {
					Logger.e(TAG, "Can not obtain Current BluetoothDevice ");
					isBreak = true;
					break;
				}
				
				try {

					// Picks one of three socket kinds from PhoneDevicesInfo: an insecure socket on
					// a fixed channel through reflection, a secure one by UUID, or an insecure one
					// by UUID. A reflection failure is only printed and leaves mSocket null.
					if (PhoneDevicesInfo.shouldUseFixChannel())
					{
						try
						{
							Method m = mCurrentDevice.getClass().getMethod("createInsecureRfcommSocket", int.class);
							mSocket = (BluetoothSocket) m.invoke(mCurrentDevice, 6);
						}catch(SecurityException e1)
						{
							e1.printStackTrace();
						}catch(NoSuchMethodException e1)
						{
							e1.printStackTrace();
						}catch(IllegalArgumentException e)
						{
							e.printStackTrace();
						}catch(IllegalAccessException e)
						{
							e.printStackTrace();
						}catch(InvocationTargetException e)
						{
							e.printStackTrace();
						}
					} else if (PhoneDevicesInfo.shouldUseSecure())
						mSocket = mCurrentDevice.createRfcommSocketToServiceRecord(CUSTOM_UUID);
					else
						mSocket = mCurrentDevice.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
					
					Log.i(TAG, "[SocketThread] Constructure: " + "Get a BluetoothSocket for "
							+ "a connection, create Rfcomm");
				} catch (Exception e) {
					Log.e(TAG, "create() failed", e);
				}

				try {
					// A socket that could not be created takes the same path as a failed connect:
					// broadcast, close, leave the loop.
					if (mSocket == null)
						throw new IOException("no socket");
					mSocket.connect();
					Logger.d(TAG, "connected " + mCurrentDevice.getName());
				} catch (IOException e) {
					
					Logger.e(TAG, "Bluetooth connected " + mCurrentDevice.getName() + " Failed.");
					
					mContext.sendBroadcast(new Intent(ACTION_BLUETOOTH_CONNECT_FAIL));
					
					isBreak = true;
					closeSocket();
					
					break;
				}

				try {
					mmInStream = mSocket.getInputStream();// get the In Stream;
					mmOutStream = mSocket.getOutputStream();
				} catch (IOException e) {
					Logger.e(TAG, "mmInStream or mmOutStreamt create failed. ");
					setState(STATE_DISCONNECTED);
					isBreak = true;
					
					closeSocket();
					break;
				}
				
				// The link is reported as connected only after both streams exist, so send() never
				// writes to a missing stream.
				setState(STATE_CONNECTED);
				
				mContext.sendBroadcast(new Intent(ACTION_BLUETOOTH_CONNECTED));
				
				// Returns only when a stop is requested or a read fails.
				ReceiveData();
				
				// After a read failure the worker closes the socket and reports the drop itself;
				// after a requested stop that is left to disconnect().
				if((loop == START) && isBreak)
				{
					Logger.e(TAG, " error to exit read function ...");
					
					closeSocket();
					setState(STATE_DISCONNECTED);
					mContext.sendBroadcast(new Intent(BluetoothService.ACTION_BLUETOOTH_DISCONNECTED));
					break;
				}
				
				if(loop == END)
				{
					Logger.d(TAG, "normal to exit read function ...");
					break;
				}
			}
			
			Logger.d(TAG, "Waiting for connect thread exit.");
			
			// On an error exit the worker clears its own reference so connect() can start a new
			// one; setting loop to NONE afterwards releases a waiting cancel().
			if((loop == START) && isBreak)
			{
				Logger.d(TAG, " break operation ...");
				isBreak = false;
				mConnectThread = null;
				Logger.d(TAG, " connect thread exit success ...");
			}
			loop = NONE;
			
		}

		/**
		 * Polls every 100 ms and reads only when bytes are available, both bytes at once for the
		 * header and the length. The frame state (isStx, isLen, inCount) carries over between polls.
		 */
		public void ReceiveData() {
			Logger.d(TAG, " waiting for data.");
			byte[] buffer = new byte[1024];
			int numRead = 0;
			boolean isStx = false, isLen = false;
			// Frame: "XN" header, two BCD length bytes, then the body
			while (loop == START) {
				try {
					// At least two bytes must be waiting before the length has been read; after
					// that, one byte is enough.
					if (mmInStream.available() > (isLen ? 0 : 1)) {

						if (isStx == false) {
							numRead = mmInStream.read(buffer, 0, 2);

							// A pair that is not the header is dropped whole and the next two
							// bytes are tried, so the reader resyncs in two-byte steps.
							if (buffer[0] == 0x58 && buffer[1] == 0x4E) {
								isStx = true;
								inCount += 2;
							}
							continue;
						}

						if (isLen == false) {
							numRead = mmInStream.read(buffer, 0, 2);

							// Checked first because each byte is printed in hex and parsed as
							// decimal; a nibble above 9 would throw, and the outer catch would end
							// the connection.
							if (!isBcd(buffer[0]) || !isBcd(buffer[1])) {
								Logger.e(TAG, "invalid frame length.");
								inCount = 0;
								isStx = false;
								continue;
							}

							String d1 = String.format("%02X", buffer[0] & 0xFF);
							String d2 = String.format("%02X", buffer[1] & 0xFF);

							// Example: length bytes 0x01 0x23 become "01" and "23", so len = 1*100
							// + 23 + 6 = 129 bytes, header and length bytes included.
							len = Integer.parseInt(d1) * 100
									+ Integer.parseInt(d2) + 2 + 2 + 1 + 1;
							// Rejects a body shorter than 2 bytes and starts looking for a header
							// again.
							if (len < 8) {
								Logger.e(TAG, "invalid frame length.");
								inCount = 0;
								len = 0;
								isStx = false;
								continue;
							}
							data = new byte[len];

							data[0] = 0x58;
							data[1] = 0x4E;
							data[2] = buffer[0];
							data[3] = buffer[1];
							isLen = true;
							inCount += 2;
							continue;
						}

						// Never reads past the end of the frame, so bytes of the next frame stay
						// in the stream.
						numRead = mmInStream.read(buffer, 0, Math.min(len - inCount, buffer.length));

						for (int i = 0; i < numRead; i++)
							data[inCount++] = buffer[i];

						if (inCount == len) 
						{
							// A frame is passed on only when data[7] is one above XnSetting.ID,
							// after an ID of 127 is first reset to 0; for example, ID 4 accepts
							// data[7] = 5, and other frames are dropped.
							if(XnSetting.ID==127) {
								XnSetting.ID=0;
							}
							if (XnSetting.ID == (byte)(data[7]-1)) 
							{
								// A frame with 0x1d, 0x08 at positions 5 and 6 is consumed without
								// reaching the callback.
								if ((data[5] == (byte) 0x1d) && (data[6] == 0x08))
								{
									// do noting 
								} 
								else 
								{
									// A parse failure is reported to the callback as
									// RESULT_PARSE_DATA instead of ending the connection.
									try {
										MessageFactory.parseMessage(cmd, data, len,callback);
									} catch (Exception e) {
										e.printStackTrace();
										Map<String, Object> resetMap = new HashMap<String, Object>();
										XnUtils.putByte(resetMap, "result", (byte) XnSDKManager.RESULT_PARSE_DATA);
										callback.onDataAvaiable(resetMap);
									}
								}
							}

							// Reset after every complete frame, delivered or not, so the next read
							// looks for a new header.
							inCount = 0;
							data = null;
							len = 0;
							isStx = false;
							isLen = false;

						}
					}

				} catch (Exception e) {
					// Any stream error, including one from a socket closed during the read, closes
					// the socket and marks an error exit.
					Logger.v(TAG, "bluetooth socket read fail.");
					closeSocket();
					isBreak = true;
					break;
				}

				if(loop == END)
				{
					Logger.d(TAG, "normal cancel read data ...");
					break;
				}
				
				try {
					// This pause sets how often the stream is checked and how long cancel() may
					// wait.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
		
		private boolean isBcd(byte b)
		{
			// True when both nibbles are decimal digits, for example 0x23 but not 0x2A.
			return (b & 0x0F) <= 9 && ((b >> 4) & 0x0F) <= 9;
		}

		private void closeSocket()
		{
			// Does nothing once mSocket is null; the field is cleared only when close succeeds.
			if(mSocket != null)
			{
				try {
					mSocket.close();
					Logger.d(TAG, "Close Bluetooth Socket");
					mSocket = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		public void cancel() {

			// Sets END, then waits in 100 ms steps until run() has left its loop and set NONE, and
			// only then closes the socket.
			loop = END;
			
			do
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}while(loop != NONE);
			
			closeSocket();
			Logger.d(TAG, "ConnectThread cancel success");
		}

		public void write(byte[] out, int len) {
			// Runs on the sender's thread, not the worker's; with no socket the data is dropped
			// after a log line.
			if (mSocket == null) {
				Logger.e(TAG, "Bluetooth not connected ");
				return;
			}
			try {
				mmOutStream.write(out, 0, len);
			} catch (IOException e) {
				Logger.e(TAG, "Bluetooth socket write failed.");
				e.printStackTrace();
			}
		}

	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
                // Calls disconnect() for any ACL disconnect received, without checking which
                // device it concerns.
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {  
                	Logger.d(TAG, intent.getAction());				  
                	disconnect();
                }  
        }  
     };  
}
