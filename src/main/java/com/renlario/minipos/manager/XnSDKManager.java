/*
 * Sends one command at a time to a card reader over a shared Bluetooth link and blocks the caller
 * until a reply arrives, the wait runs out, or Cancel is called. GetData takes the fields a
 * command needs from the caller's map in a fixed order, joins them into one byte array, has
 * MessageFactory frame them into a packet, and hands it to BluetoothService. The reply comes back
 * through a DataCallback that stores it in mData, while waitData polls that field every 100 ms.
 * The flags isLoop, timeout and times are static, so every instance shares them. Failures come
 * back as a new map that holds only a one-byte code under KEY_RESULT.
 */
package com.renlario.minipos.manager;

import android.content.Context;
import android.util.Log;

import com.renlario.minipos.bluetooth.BluetoothService;
import com.renlario.minipos.util.Logger;
import com.renlario.minipos.util.XnSetting;
import com.renlario.minipos.util.XnUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * XN SDK Manager
 */
public class XnSDKManager {
    public static final String TAG = "XnSDKManager";

    // Command  
    public static final int 
        // Security
        PK = 0x01,
        DOWNLOAD_KEK = 0x02,
        DOWNLOAD_MKEY = 0x03,
        DOWNLOAD_WKEY = 0x04,
        SELECT_KEY = 0x05,
        INPUT_PASSWORD = 0x06,
        CALC_MAC = 0x07,

        // Cash
        CARD = 0x10,
        MAGNETIC_OPEN = 0x11,
        MAGNETIC_READ = 0x12,
        SET_ICCARD_PUBKEY = 0x13,
        SET_AID_PARAMS = 0x14,
        SET_ICCARD_TRADE_ATTR = 0x15,
        GET_ICCARD_TRADE_DATA = 0x16,
        EXEC_ICCARD_STD = 0x17,
        EXEC_ICCARD_SECOND_AUTHORIZATION = 0x18,
        END_ICCARD_STD = 0x19,

        // Device 
        TM = 0x100,
        GET_DEVINFO = 0x101,
        GET_RANDOM = 0x102,
        SET_MTCODE = 0x103,
        GET_MTCODE = 0x104,
        BEEP = 0x105,
        SET_DATETIME = 0x106,
        GET_DATETIME = 0x107,
        RESET = 0x108,
        SHUTDOWN = 0x109,
        UPDATE = 0x10A;
    
    // Result status
    public static final String KEY_RESULT = "result";
    /**
     * Codes are written into result maps as one byte; each value here lies within -128..127, so
     * the cast in GetData keeps it unchanged. A reply is handed back whole only when its own
     * result byte is 0.
     */
    public static final int 
        RESULT_OK = 0,
        RESULT_CANCEL = -1,
        RESULT_CMD_NOT_SUPPORT = -101,
        RESULT_PARAMS = -102,
        RESULT_DATALEN = -103,
        RESULT_TIMEOUT = -104,
        RESULT_BLUETOOTH_CONN_FAIL = -105,
        RESULT_PARSE_DATA = -106,
        RESULT_OTHER_ERRORS = -120;

    // Key Type 
    // Downloaded KEK 
    public static final String KEY_KEK_LEN = "kek_len";
    public static final String KEY_KEK_D1 = "kek_d1";
    public static final String KEY_KEK_D2 = "kek_d2";
    /**
     * Despite its value, this key supplies the check value for both DOWNLOAD_KEK and
     * DOWNLOAD_MKEY.
     */
    public static final String KEY_KVC = "kek_kvc";
    public static final String KEY_RVAL = "rval";

    // Downloaded MKEY
    public static final String KEY_ENCRYPT = "mkey_encrypt";
    /**
     * Read by DOWNLOAD_MKEY, DOWNLOAD_WKEY and SELECT_KEY, so one map entry can select the same
     * key slot across these commands.
     */
    public static final String KEY_MKEY_INX = "mkey_inx";
    public static final String KEY_MKEY_LEN = "mkey_len";
    public static final String KEY_MKEY_D1 = "mkey_d1";
    public static final String KEY_MKEY_D2 = "mkey_d2";
    // Downloaded WKEY
    public static final String KEY_WKEY_LEN = "wkey_len";
    /**
     * DOWNLOAD_WKEY sends these after the index and length in pin, mac, track order, with each
     * group's two parts before its check value; the order of entries in the map does not matter.
     */
    public static final String KEY_PIN_D1 = "wkey_pin_d1";
    public static final String KEY_PIN_D2 = "wkey_pin_d2";
    public static final String KEY_PIN_KVC = "wkey_pin_kvc";
    public static final String KEY_MAC_D1 = "wkey_mac_d1";
    public static final String KEY_MAC_D2 = "wkey_mac_d2";
    public static final String KEY_MAC_KVC = "wkey_mac_kvc";
    public static final String KEY_TRACK_D1 = "wkey_track_d1";
    public static final String KEY_TRACK_D2 = "wkey_track_d2";
    public static final String KEY_TRACK_KVC = "wkey_track_kvc";
    /*
     * Password input
     */ 
    public static final String KEY_PWD_MAXLEN = "pwd_maxlen";
    /**
     * Sent to the device as a field of INPUT_PASSWORD and MAGNETIC_OPEN; it is separate from the
     * static timeout that limits how long this class waits for a reply.
     */
    public static final String KEY_TIMEOUT = "timeout";
    public static final String KEY_CARDID = "cardid";
    public static final String KEY_RKEY = "rkey";
    public static final String KEY_PWD_LEN = "pwd_len";
    public static final String KEY_ENCRY_PINBLOCK = "encry_pinblock";
    /*
     *  Other
     */
    public static final String KEY_MAC_ALGORITHM = "mac_algorithm";
    public static final String KEY_PACKAGE_CACL = "package_cacl";
    public static final String KEY_MAC_VALUE = "mac_value";

    // Cash
    public static final String KEY_CARD_RMODE = "card_rmode";
    public static final String KEY_TRADE_DMODE = "trade_dmode";
    public static final String KEY_TRADE_TYPE = "trade_type";
    public static final String KEY_TRADE_MONEY = "trade_money";
    public static final String KEY_SCREEN_INFO = "screen_info";
    public static final String KEY_CARD_RESP_RMODE = "card_resp_rmode";
    public static final String KEY_TRACK_RMODE = "track_rmode";
    public static final String KEY_MACCOUNT_MASK = "maccount_mask";
    public static final String KEY_MACCOUNT = "maccount";
    public static final String KEY_ATIME = "atime";
    public static final String KEY_SERV_CODE = "serv_code";
    public static final String KEY_TRACK2_LEN = "track2_len";
    public static final String KEY_TRACK3_LEN = "track3_len";
    public static final String KEY_TRACK2_ENCRYPT_DATA = "track2_encrypt_data";
    public static final String KEY_TRACK3_ENCRYPT_DATA = "track3_encrypt_data";

    // ICC 
    public static final String KEY_FUNC_SET = "func_set";
    public static final String KEY_PKEY_INFO = "pkey_info";
    public static final String KEY_RESP_PKEY_INFO = "resp_pkey_info";
    public static final String KEY_AID_INFO = "aid_info";
    public static final String KEY_RESP_AID_INFO = "resp_aid_info";
    public static final String KEY_TRADE_ATTR = "trade_attr";
    public static final String KEY_TRADE_DATA = "trade_data";
    public static final String KEY_TRADE_RESP_DATA = "resp_trade_data";
    public static final String KEY_EXEC_DATA = "exec_data";
    public static final String KEY_CASH_IND = "cash_ind";
    public static final String KEY_PBOC_IND = "pboc_ind";
    public static final String KEY_FORCE_ONLINE = "force_online";
    public static final String KEY_EXEC_RESULT = "exec_result";
    public static final String KEY_ONLINE_PIN_INPUT = "online_pin_input";
    public static final String KEY_2AUTH_ONLINE_FLAG = "2auth_online_flag";
    public static final String KEY_2AUTH_DATA = "2auth_data";
    public static final String KEY_2AUTH_RESULT = "2auth_result";

    // Device
    public static final String KEY_SN = "sn";
    public static final String KEY_INITSTATUS = "init_status";
    public static final String KEY_VER = "ver";
    public static final String KEY_VINFO = "vinfo";
    public static final String KEY_RANDOM = "random";
    public static final String KEY_MCODE = "mcode";
    public static final String KEY_TCODE = "tcode";

    public static final String KEY_BEEP_COUNT = "beep_count";
    public static final String KEY_BEEP_FREQ = "beep_freq";
    public static final String KEY_BEEP_TIME = "beep_time";
    public static final String KEY_BEEP_INTERVAL = "beep_interval";
    public static final String KEY_DATETIME = "datetime";
    public static final String KEY_RESET_STATUS = "reset_status";
    public static final String KEY_SHUTDOWN_STATUS = "shutdown_status";

    /**
     * UPDATE sends request status, content offset and content in that order, so each call carries
     * one piece of content at the given offset.
     */
    public static final String KEY_UPDATE_REQUEST_STATUS = "request_status";
    public static final String KEY_UPDATE_CONTENT_OFFSET = "content_offset";
    public static final String KEY_UPDATE_CONTENT = "content";
    public static final String KEY_UPDATE_RESP_STATUS = "resp_status";
    public static final String KEY_UPDATE_RESP_CODE = "resp_code";
    public static final String KEY_UPDATE_CHECKSUM = "update_checksum";
    /**
     * Volatile so that the callback's write on another thread is seen by the polling loop in
     * waitData. GetData sets it to null before sending; if it is still null after the wait, the
     * command timed out.
     */
    private volatile Map<String, Object> mData = null;

    private Context mContext = null;
    /**
     * True while a reply may still be awaited. Cancel sets it false to end waitData early, and
     * GetData sets it true again at its start, so a Cancel made before GetData begins has no
     * effect on that command.
     */
    private static volatile boolean isLoop = true;
    /**
     * Cancel acts only while this is true and then clears it, so repeat Cancel calls do nothing
     * until GetData sets it again after its next send.
     */
    private boolean inFun = true;
    /**
     * Wait limit in seconds, counted by waitData as 100 ms steps. The default of 60 gives 600
     * polls; zero or a negative value ends the wait at once.
     */
    private static int timeout = 60;
    /**
     * Counts UPDATE commands across all instances and is read only by the log line in GetData.
     */
    private static int times = 0;

    /**
     * Data Callback interface.
     */
    public interface DataCallback {
        /**
         * Receives the reply map; the callback GetData installs stores it in mData, which ends the
         * wait.
         */
        void onDataAvaiable(Map<String, Object> data);
    }

    /**
     * Comes from BluetoothService.getInstance, so instances built with the same context may share
     * one connection and one callback slot.
     */
    BluetoothService btservice = null;

    public XnSDKManager(Context context){
        mContext = context;
        btservice = BluetoothService.getInstance(mContext);
    }
    
    /**
     * Set timeout(default:timeout=60) 
     * 
     * @param time - timeout time
     */
    public void SetTimeout(int time)
    {
        // This holds the same monitor as the synchronized GetData, so a call made while GetData is
        // waiting blocks until that command returns; the new value then applies to the next
        // command.
        Logger.d(TAG, "setTimeout : " + time);
        synchronized (this) {
            timeout = time;
        }
    }
    
    /**
     * Force cancel
     */
    public void Cancel()
    {
        // Not synchronized, so it can run while GetData holds the monitor. Clearing isLoop ends
        // waitData within one 100 ms sleep, and GetData then returns RESULT_CANCEL.
        Logger.d(TAG, "Cancel invoke() ...");
        if(inFun) {
            isLoop = false;
            btservice.setCancel(true);
            inFun = false;
        }
    }
    
    /**  
     * Get SDK version
     * 
     * @return  version
     */

    public String GetVersion()
    {   
        // Returns a fixed string without contacting the device.
        Logger.d(TAG, "getVersion invoke() ...");
        return "Mpos_READER_Andriod_SDK_v1.0.1_20150825";
    }
    
    /**
     * Blocks the calling thread until mData is set, isLoop is cleared, or about timeout seconds
     * have passed, and leaves the outcome in those fields for GetData to check.
     */
    private void waitData() {
        //timeout
        Log.i(TAG, "################ Force Cancel operation ." + timeout);
        Logger.d(TAG, "################ Force Cancel operation .");
        // Each pass sleeps 100 ms, so the seconds value times 10 gives the number of passes: 30
        // seconds gives 300 passes.
        int t = timeout * 10;
        Logger.d(TAG, "Waitting timeout : " + timeout + "(s) , isLoop : " + isLoop); 
        // The count is tested before it is decremented, so a start value of 3 runs exactly three
        // passes; a reply or a cancel ends the loop at the next test.
        while ((t--) > 0 && mData == null && isLoop) {
            try {
                Thread.sleep(100);
                
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Logger.d(TAG, "Wait end. ");
    }
    /**
     * 
     * @param cmd - command
     * @param map - parameters 
     * @return data
     */
    public synchronized Map<String, Object> GetData(int cmd, Map<String, Object> map) {
        Logger.i("ceeddds", "------+++++++++++===+++------------ " + cmd + "");
        // Holds the command's fields in the order they go on the wire; GetData joins them into one
        // payload later.
        List<byte[]> srcArrays = new ArrayList<byte[]>();
        byte[] data = new byte[1024 + 256];
        // Receives the framed packet from MessageFactory.createPacket; only its first len bytes
        // are sent.
        byte[] result = new byte[1024 + 256];
        Map<String, Object> err = new HashMap<String, Object>();
        
        // Both fields are reset before anything is sent, so a reply or cancel left over from an
        // earlier command cannot end this one's wait.
        isLoop = true;
        mData = null;
        
        // Advances the shared packet ID: 126 becomes 127, and 127 wraps to 1, so the value 0 is
        // never handed out here.
        if (XnSetting.ID == 0x7F) {
            XnSetting.ID = 1;
        } else {
            XnSetting.ID++;
        }

        Logger.d(TAG, "ID : " + XnSetting.ID);

        // setting callback
        btservice.setDatacallback(new DataCallback() {
            @Override
            public void onDataAvaiable(Map<String, Object> resultmap) {
                Logger.d(TAG, "--------------onDataAvaiable data >>>");
                mData = resultmap;
            }
        });

        // The connection is checked before any packet is built, so an unconnected link returns
        // RESULT_BLUETOOTH_CONN_FAIL without sending.
        if(btservice.getState() != BluetoothService.STATE_CONNECTED) {
            Logger.e(TAG, "Bluetooth Service is not connected .");
            XnUtils.putByte(err, KEY_RESULT, (byte)RESULT_BLUETOOTH_CONN_FAIL);
            return err;
        }
        
        
        // Each case adds its fields in the exact order the device expects, and reordering them
        // changes the packet. Cases that add nothing send a packet with no fields. PK, CARD,
        // SET_ICCARD_TRADE_ATTR and TM have no case and fall to default.
        switch (cmd) {
            /* Security */
            case DOWNLOAD_KEK:
                Logger.d(TAG, "############# DOWNLOAD_KEK ");
                srcArrays.add(XnUtils.getBytes(map, KEY_KEK_LEN));
                srcArrays.add(XnUtils.getBytes(map, KEY_KEK_D1));
                srcArrays.add(XnUtils.getBytes(map, KEY_KEK_D2));
                srcArrays.add(XnUtils.getBytes(map, KEY_KVC));
                break;
            case DOWNLOAD_MKEY:
                Logger.d(TAG, "############# DOWNLOAD_MKEY ");
                srcArrays.add(XnUtils.getBytes(map, KEY_ENCRYPT));
                srcArrays.add(XnUtils.getBytes(map, KEY_MKEY_INX));
                srcArrays.add(XnUtils.getBytes(map, KEY_MKEY_LEN));
                srcArrays.add(XnUtils.getBytes(map, KEY_MKEY_D1));
                srcArrays.add(XnUtils.getBytes(map, KEY_MKEY_D2));
                srcArrays.add(XnUtils.getBytes(map, KEY_KVC));
                break;
            case DOWNLOAD_WKEY:
                Logger.d(TAG, "############# DOWNLOAD_WKEY ");
                srcArrays.add(XnUtils.getBytes(map, KEY_MKEY_INX));

                srcArrays.add(XnUtils.getBytes(map, KEY_WKEY_LEN));
                srcArrays.add(XnUtils.getBytes(map, KEY_PIN_D1));
                srcArrays.add(XnUtils.getBytes(map, KEY_PIN_D2));
                srcArrays.add(XnUtils.getBytes(map, KEY_PIN_KVC));
                srcArrays.add(XnUtils.getBytes(map, KEY_MAC_D1));
                srcArrays.add(XnUtils.getBytes(map, KEY_MAC_D2));
                srcArrays.add(XnUtils.getBytes(map, KEY_MAC_KVC));
                srcArrays.add(XnUtils.getBytes(map, KEY_TRACK_D1));
                srcArrays.add(XnUtils.getBytes(map, KEY_TRACK_D2));
                srcArrays.add(XnUtils.getBytes(map, KEY_TRACK_KVC));
                break;
            case SELECT_KEY:
                Logger.d(TAG, "############# SELECT_KEY ");
                srcArrays.add(XnUtils.getBytes(map, KEY_MKEY_INX));
                break;
            case INPUT_PASSWORD:
                Logger.d(TAG, "############# INPUT_PASSWORD ");
                srcArrays.add(XnUtils.getBytes(map, KEY_PWD_MAXLEN));
                srcArrays.add(XnUtils.getBytes(map, KEY_TIMEOUT));
                srcArrays.add(XnUtils.getBytes(map, KEY_CARDID));
                break;
            case CALC_MAC:
                Logger.d(TAG, "############# CALC_MAC ");
                srcArrays.add(XnUtils.getBytes(map, KEY_MAC_ALGORITHM));
                srcArrays.add(XnUtils.getBytes(map, KEY_PACKAGE_CACL));
                break;
            /* Cash */
            case MAGNETIC_OPEN:
                Logger.d(TAG, "############# MAGNETIC_OPEN ");

                srcArrays.add(XnUtils.getBytes(map, KEY_CARD_RMODE));
                srcArrays.add(XnUtils.getBytes(map, KEY_TIMEOUT));
                srcArrays.add(XnUtils.getBytes(map, KEY_TRADE_DMODE));
                srcArrays.add(XnUtils.getBytes(map, KEY_TRADE_TYPE));
                srcArrays.add(XnUtils.getBytes(map, KEY_TRADE_MONEY));
                srcArrays.add(XnUtils.getBytes(map, KEY_SCREEN_INFO));
                break;
            case MAGNETIC_READ:
                Logger.d(TAG, "############# MAGNETIC_READ ");
                srcArrays.add(XnUtils.getBytes(map, KEY_TRACK_RMODE));
                srcArrays.add(XnUtils.getBytes(map, KEY_MACCOUNT_MASK));
                break;
            case SET_ICCARD_PUBKEY:
                Logger.d(TAG, "############# SET_ICCARD_PUBKEY ");
                srcArrays.add(XnUtils.getBytes(map, KEY_FUNC_SET));
                srcArrays.add(XnUtils.getBytes(map, KEY_PKEY_INFO));
                break;
            case SET_AID_PARAMS:
                Logger.d(TAG, "############# SET_AID_PARAMS ");
                srcArrays.add(XnUtils.getBytes(map, KEY_FUNC_SET));
                srcArrays.add(XnUtils.getBytes(map, KEY_AID_INFO));
                break;
            case GET_ICCARD_TRADE_DATA:
                Logger.d(TAG, "############# GET_ICCARD_TRADE_DATA ");
                srcArrays.add(XnUtils.getBytes(map, KEY_TRADE_DATA));
                break;
            case EXEC_ICCARD_STD:
                Logger.e(TAG, "############# EXEC_ICCARD_STD ");
                srcArrays.add(XnUtils.getBytes(map, KEY_EXEC_DATA));
                // Here data only holds each field so its length can be logged; it is replaced by
                // the joined payload further down when map is not null.
                data = XnUtils.getBytes(map, KEY_EXEC_DATA);
                Logger.e(TAG, "^^^^^^^^^^^^ EXEC_ICCARD_STD " + data.length);
                srcArrays.add(XnUtils.getBytes(map, KEY_CASH_IND));
                data = XnUtils.getBytes(map, KEY_CASH_IND);
                Logger.e(TAG, "^^^^^^^^^^^^ EXEC_ICCARD_STD " + data.length);
                srcArrays.add(XnUtils.getBytes(map, KEY_PBOC_IND));
                data = XnUtils.getBytes(map, KEY_PBOC_IND);
                Logger.e(TAG, "^^^^^^^^^^^^ EXEC_ICCARD_STD " + data.length);
                srcArrays.add(XnUtils.getBytes(map, KEY_FORCE_ONLINE));
                data = XnUtils.getBytes(map, KEY_FORCE_ONLINE);
                Logger.e(TAG, "^^^^^^^^^^^^ EXEC_ICCARD_STD " + data.length);
                break;
            case EXEC_ICCARD_SECOND_AUTHORIZATION:
                Logger.d(TAG, "############# EXEC_ICCARD_SECOND_AUTHORIZATION ");
                srcArrays.add(XnUtils.getBytes(map, KEY_2AUTH_ONLINE_FLAG));
                srcArrays.add(XnUtils.getBytes(map, KEY_2AUTH_DATA));
                
                break;
            case END_ICCARD_STD:
                Logger.d(TAG, "############# END_ICCARD_STD ");
                break;
            /* Device */
            case GET_DEVINFO:
                Logger.d(TAG, "############# GET_DEVINFO ");
                break;
            case GET_RANDOM:
                Logger.d(TAG, "############# GET_RANDOM ");
                break;
            case SET_MTCODE:
                Logger.d(TAG, "############# SET_MTCODE ");
                srcArrays.add(XnUtils.getBytes(map, KEY_MCODE));
                srcArrays.add(XnUtils.getBytes(map, KEY_TCODE));
                break;
            case GET_MTCODE:
                Logger.d(TAG, "############# GET_MTCODE ");
                break;
            case BEEP:
                Logger.d(TAG, "############# BEEP ");
                srcArrays.add(XnUtils.getBytes(map, KEY_BEEP_COUNT));
                srcArrays.add(XnUtils.getBytes(map, KEY_BEEP_FREQ));
                srcArrays.add(XnUtils.getBytes(map, KEY_BEEP_TIME));
                srcArrays.add(XnUtils.getBytes(map, KEY_BEEP_INTERVAL));
                break;
            case SET_DATETIME:
                Logger.d(TAG, "############# SET_DATETIME ");
                srcArrays.add(XnUtils.getBytes(map, KEY_DATETIME));
                break;
            case GET_DATETIME:
                Logger.d(TAG, "############# GET_DATETIME ");
                break;
            case UPDATE:
                // Counted before the fields are read, so the logged number includes the current
                // chunk.
                times++;
                Logger.i(TAG, "############# UPDATE " + times);
                srcArrays.add(XnUtils.getBytes(map, KEY_UPDATE_REQUEST_STATUS));
                srcArrays.add(XnUtils.getBytes(map, KEY_UPDATE_CONTENT_OFFSET));
                srcArrays.add(XnUtils.getBytes(map, KEY_UPDATE_CONTENT));
                
                break;
            case RESET:
                Logger.d(TAG, "############# RESET ");
                break;
            case SHUTDOWN:
                Logger.d(TAG, "############# SHUTDOWN ");
                srcArrays.add(XnUtils.getBytes(map, KEY_SHUTDOWN_STATUS));
                break;
            // Unknown commands return RESULT_CMD_NOT_SUPPORT before anything is sent, though the
            // reply callback has already been replaced.
            default :
                Logger.e(TAG, "############# Command is Not Support .");
                XnUtils.putByte(err, KEY_RESULT, (byte)RESULT_CMD_NOT_SUPPORT);
                return err;
        }
        int len = 0;
        // With a null map no fields are joined and the packet carries only the command; with a
        // map, the listed fields are joined in order into the payload.
        if(map != null){

            data = XnUtils.streamCopy(srcArrays);
            Logger.e(TAG, "++???????????????? ."+ data.length);
            // createPacket writes the framed packet into result and returns how many bytes it
            // used, which is all that send passes on.
            len = MessageFactory.createPacket(cmd, data, data.length, result);
        } else{
            len = MessageFactory.createPacket(cmd, null, 0, result);
        }

        Logger.e(TAG, "+++7???????????????? ." + len);

        // packet may carry key material, so only its length is logged
        Logger.i("btservice", "send : " + len + " bytes");
        
        // send data
        btservice.send(cmd, result, len);
        
        // Set only after the send, which lets Cancel act during the wait that follows.
        inFun = true;
        // wait result
        waitData();
        
        // Cancel is checked before the timeout and the reply, so once isLoop is cleared the call
        // returns RESULT_CANCEL even if a reply has also arrived.
        if(isLoop == false) {
            Logger.d(TAG, "################ Force Cancel operation .");
            XnUtils.putByte(err, KEY_RESULT, (byte)RESULT_CANCEL);
            return err;
        }

        // Still null here means the wait ran out its full timeout with no reply and no cancel.
        if(mData == null) {
            Logger.d(TAG, "############### Get Data timeout .");
            XnUtils.putByte(err, KEY_RESULT, (byte)RESULT_TIMEOUT);
            return err;
        }

        // The reply's own result byte decides the outcome: a nonzero value is copied alone into
        // err, so the caller gets the code without the rest of the reply.
        byte ret = XnUtils.getByte(mData, KEY_RESULT);
        if(ret != 0) {
            Logger.e(TAG, "############### Sorry, Error code :  " + ret + "");
            XnUtils.putByte(err, KEY_RESULT, ret);
            return err;
        }
        // On success the caller gets the map object stored by the callback.
        return mData;

    }
}
