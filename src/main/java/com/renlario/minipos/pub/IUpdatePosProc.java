package com.renlario.minipos.pub;

/**
 * Handed in by the app to UpdatePosEx: it is told the progress and the error code, and can ask
 * for the upload to stop.
 */
public interface IUpdatePosProc
{
	void SetErrorCode(BluetoothCommEnum.UPDATEERRORCODE errorCode);

	/**
	 * Asked before each block; true stops the upload.
	 */
	boolean Cancel();

	void UpdateProcess(int offset, int fileLength);
}
