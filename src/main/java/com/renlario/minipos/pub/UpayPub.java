/*
 * Translates raw codes from the Bluetooth device layer into BluetoothCommEnum values, and maps a
 * TRANSTYPE to a single-byte EMV transaction code. Each method is a static, stateless switch: it
 * starts from a fallback value, overwrites it for the listed cases and returns it. Any code that
 * is not listed therefore comes back as that fallback. The methods do not depend on each other and
 * can be called in any order.
 */
package com.renlario.minipos.pub;

public class UpayPub {
    /**
     * Only 0 maps to NOERROR. Both -120 and every unlisted code, for example -107, yield OTHERERR,
     * so OTHERERR on its own does not reveal the original number.
     */
    static public BluetoothCommEnum.BLUETOOTHCOMMRET convertBluetoothCommErr(int nCode){
        BluetoothCommEnum.BLUETOOTHCOMMRET retCode = BluetoothCommEnum.BLUETOOTHCOMMRET.OTHERERR;
        switch (nCode){
            case  (0):
                retCode = BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR;
                break;
            case  (-1):
                retCode = BluetoothCommEnum.BLUETOOTHCOMMRET.CANCEL;
                break;
            case (-101):
                retCode  = BluetoothCommEnum.BLUETOOTHCOMMRET.CMDNOTSUPPORT;
                break;
                //命令不支持
            case (-102):
                retCode  = BluetoothCommEnum.BLUETOOTHCOMMRET.PARAMSERR;
                break;
            //参数错误
            case (-103):
                retCode  = BluetoothCommEnum.BLUETOOTHCOMMRET.DATALENERR;
                break;
            //包格式错误
            case (-104):
                retCode  = BluetoothCommEnum.BLUETOOTHCOMMRET.TIMEOUT;
                break;
            //接收超时
            case (-120):
                retCode  = BluetoothCommEnum.BLUETOOTHCOMMRET.OTHERERR;
                break;
            //其他错误
            case (-105):
                retCode  = BluetoothCommEnum.BLUETOOTHCOMMRET.CONNFAIL;
                break;
            //连接失败
            case (-121):
                retCode  = BluetoothCommEnum.BLUETOOTHCOMMRET.CONNDISCONNECT;
                break;
            //连接断开
            case (-106):
                retCode  = BluetoothCommEnum.BLUETOOTHCOMMRET.PARSEDATAERR;
                break;
            //解析数据错误

            default:
                retCode = BluetoothCommEnum.BLUETOOTHCOMMRET.OTHERERR;
        }
        return retCode;
    }

    /**
     * The switch works on the signed Java byte, so a device byte 0xFF arrives as -1 (FAIL) and
     * 0xFE as -2 (FALLBACK). Any other value, for example 5, keeps the REJECT starting value, the
     * same result as 2.
     */
    static public BluetoothCommEnum.STARTEMVRESULT convertStartEmvResult(byte stByte) {
        BluetoothCommEnum.STARTEMVRESULT retResult = BluetoothCommEnum.STARTEMVRESULT.REJECT;
        switch (stByte) {

            case (-1):
                retResult = BluetoothCommEnum.STARTEMVRESULT.FAIL;
                break;
            case (0):
                retResult = BluetoothCommEnum.STARTEMVRESULT.SUCC;
                break;
            case (1):
                retResult = BluetoothCommEnum.STARTEMVRESULT.ACCEPT;
                break;
            case (2):
                retResult = BluetoothCommEnum.STARTEMVRESULT.REJECT;
                break;
            case (3):
                retResult = BluetoothCommEnum.STARTEMVRESULT.ONLINE;
                break;
            case (-2):
                retResult = BluetoothCommEnum.STARTEMVRESULT.FALLBACK;
                break;
        }
        return retResult;
    }

    /**
     * -1 and every unlisted value, for example 3, give DEFAULT; only 0, 1 and 2 select a key-load
     * status.
     */
    static public BluetoothCommEnum.POSSTATUS convertPosStatus(byte stByte) {
        BluetoothCommEnum.POSSTATUS retResult = BluetoothCommEnum.POSSTATUS.DEFAULT;
        switch (stByte) {
            case (-1):
                retResult = BluetoothCommEnum.POSSTATUS.DEFAULT;
                break;
            case (0):
                retResult = BluetoothCommEnum.POSSTATUS.WORKKEYLOAD;
                break;
            case (1):
                retResult = BluetoothCommEnum.POSSTATUS.MAINKEYLOAD;
                break;
            case (2):
                retResult = BluetoothCommEnum.POSSTATUS.KEKLOAD;
                break;
        }
        return retResult;
    }

    /**
     * Several types share a code: sale, QPBOC, EC purchase, instalment and both bonus types all
     * give 0. A null eTransType throws NullPointerException at the switch, because switching on an
     * enum dereferences it.
     */
    static public byte get_emv_trans_type(BluetoothCommEnum.TRANSTYPE eTransType) {
        // The cast is required to narrow the int literal to byte. Every mapped value, the largest
        // being 103, fits in the byte range of -128 to 127, and -103 marks a type with no mapping.
        byte ret = (byte)-103;
        switch (eTransType) {
            case FUNC_QPBOC:
            case FUNC_SALE:
            case FUNC_EC_PURCHASE:
                ret = 0;
                break;
            case FUNC_PREAUTH:
                ret = 3;
                break;
            case FUNC_INSTALMENT:
                ret = 0;
                break;
            case FUNC_EC_LOAD:
                ret = 96;
                break;
            case FUNC_BONUS_IIS_SALE:
            case FUNC_BONUS_ALLIANCE:
                ret = 0;
                break;
            case FUNC_BALANCE:
            case FUNC_ALLIANCE_BALANCE:
                ret = 49;
                break;
            case FUNC_EC_LOAD_CASH:
                ret = 99;
                break;
            // Both not-bind directions map to 98, so the returned byte alone cannot tell them
            // apart.
            case FUNC_EC_NOT_BIND_OUT:
                ret = 98;
                break;
            case FUNC_EC_NOT_BIND_IN:
                ret = 98;
                break;
            case FUNC_EC_VOID_LOAD_CASH:
                ret = 23;
                break;
            case FUNC_EC_BALANCE:
                ret = 103;
                break;
            case FUNC_PBOC_LOG:
                ret = 10;
                break;
            case FUNC_LOAD_LOG:
                ret = 11;
                break;
            default:
                ret = (byte)-103;
                break;
        }
        return ret;
    }
}
