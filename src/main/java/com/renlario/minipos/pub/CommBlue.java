package com.renlario.minipos.pub;

import android.content.Context;
import android.util.Log;

import com.renlario.minipos.bluetooth.BluetoothService;
import com.renlario.minipos.manager.XnSDKManager;
import com.renlario.minipos.util.XnUtils;

import java.util.HashMap;

public class CommBlue {
	
	/**
	 * A single static value shared by every call; SetTimeout changes it for all later commands in
	 * the process.
	 */
	private static int timeout = 60;
	
	public static void SetTimeout (int ntimeout)
	{
		timeout =  ntimeout;
	}
	
	/**
	 * Same as the four-argument form with bReset false, so no RESET command is sent first.
	 */
	public static HashMap<String, Object> blue_comm_prc(Context cont, int cmd, HashMap<String, Object> param)
	{
		return blue_comm_prc(cont, cmd, false, param);
	}
	
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> blue_comm_prc(Context cont, int cmd, boolean bReset, HashMap<String, Object> param) 
	{
		HashMap<String, Object> item;

		// 检查是否可以使用
		BluetoothService btService = BluetoothService.getInstance(cont);
		if (btService.getState() != BluetoothService.STATE_CONNECTED) {
			item = new HashMap<String, Object>();
			// -121: bluetooth not connected
			XnUtils.putByte(item, "result", (byte) -121);
			return (item);
		}

		// A fresh manager is created for each call, and the timeout is applied before any command
		// is sent.
		XnSDKManager sdk = new XnSDKManager(cont);
		sdk.SetTimeout(timeout);
		if(bReset)
		{
			item = new HashMap<String, Object>();
			// The reply to this command is discarded; only the reply to cmd is returned.
			sdk.GetData(XnSDKManager.RESET, item);
		}
		Log.v("uninapy","CommBlue before GetData---------------------------");
		item = (HashMap<String, Object>)sdk.GetData(cmd, param);
		// The result is stored as a byte, so 0xff is compared as (byte)-1. After a failure, RESET is
		// sent but the failed reply is still returned.
		if(XnUtils.getByte(item, "result")==(byte)0xff)
		{
			sdk.GetData(XnSDKManager.RESET, new HashMap<String, Object>());
		}
			
		return (item);
	}
	
	/**
	 * Sends RESET without checking the connection state first, unlike blue_comm_prc.
	 */
	public static void blue_reset(Context cont)
	{
		HashMap<String, Object> item;

		XnSDKManager sdk = new XnSDKManager(cont);
		item = new HashMap<String, Object>();
		sdk.GetData(XnSDKManager.RESET, item);
	}
}
