/*
 * Extends BluetoothCommResult with a public boolean flag and an integer offset.
 */
package com.renlario.minipos.pub;

public class UpdatePosResult extends BluetoothCommResult {
    public boolean bUpdateSucc;
    public int offset;
    public UpdatePosResult() {
        super();
    }
}
