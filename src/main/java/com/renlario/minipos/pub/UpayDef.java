/*
 * Holds shared constants for the payment flow: field size counts, two-digit entry-mode strings,
 * input-source bit flags, result codes and force modes, plus a two-method callback interface.
 * Nothing here holds state, and other code reads the values directly as static finals. Java copies
 * such constant values into each class that reads them, so changing one needs every class that
 * uses it to be recompiled.
 */
package com.renlario.minipos.pub;

public class UpayDef {
    /**
     * These negative control codes overlap the result codes below: -8 and -9 are also
     * UPAY_RET_TIME_OVER and UPAY_RET_CANCEL, so which set a value belongs to depends on the call
     * it came from.
     */
    public static final int GOTOSTRIPE = -4;
    public static final int GOTOCONTACT = -8;
    public static final int GOTOONLINE = -9;

    /**
     * Field size counts kept as plain ints with no unit attached; the code that uses each one
     * decides whether it counts characters or bytes.
     */
    public static final int MAX_LEN_CARD_NUM = 19;
    public static final int LEN_CARD_EXP_DATE = 4;
    public static final int PIN_PSW_MAX_LEN = 8;
    public static final int OPER_PSW_LEN = 6;
    public static final int GOODS_NO_STR_LEN = 30;
    public static final int AMOUNT_STR_MAX_LEN = 12;
    public static final int EVENT_NO_STR_LEN = 30;
    public static final int TRANS_CERT_NO_LEN = 6;
    public static final int CARD_NUM_MAX_LEN = 19;
    public static final int SERVICE_ENTRY_MODE_LEN = 3;
    public static final int CARD_SEQ_NUM_LEN = 3;
    public static final int SERCICE_COND_MODE_LEN = 2;
    public static final int SERVICE_PINCAPCODE_LEN = 2;
    public static final int AUTH_MECH_CODE_LEN = 11;
    public static final int AUTH_CODE_LEN = 6;
    public static final int MSG_TYPE_CODE_LEN = 2;
    public static final int CARD_CORP_CODE_LEN = 3;
    public static final int CERTIFICATE_TYPE_LEN = 2;
    public static final int CERTIFICATE_NUM_LEN = 20;
    public static final int ACQ_INSTITUE_LEN = 11;
    public static final int ISS_CODE_LEN = 11;
    public static final int POS_CENTER_CODE_LEN = 12;
    public static final int POS_TRANS_TYPE_LEN = 4;
    public static final int POS_TRANS_BATCH_NO_LEN = 6;
    public static final int POS_TRANS_DATE_LEN = 4;
    public static final int POS_TRANS_TIME_LEN = 6;
    public static final int POS_REFER_NO_LEN = 12;
    public static final int POS_PONITS_LEN = 10;
    public static final int MSG_RSP_CODE_LEN = 2;
    public static final int POS_TERMINAL_CODE_LEN = 8;
    public static final int POS_MERCHANT_CODE_LEN = 15;
    public static final int POS_CURRENCY_CODE_LEN = 3;
    public static final int POS_TRANS_PROCODE_LEN = 6;
    public static final int POS_SETTLE_TOTAL_LEN = 30;
    public static final int POS_INTO_ACCOUNT_NUM_LEN = 28;

    public static final int POS_PHONE_NUM_LEN = 11;
    public static final int POS_ORDER_NUM_LEN = 6;
    public static final int POS_CVN2_NUM_LEN = 3;
    public static final int POS_CERT_NUM_LAST_LEN = 6;
    public static final int POS_ENCRYPT_KEY_LEN = 100;

    public static final int POS_TRACE_1_DATA_LEN = 100;
    public static final int POS_TRACE_2_DATA_LEN = 37;
    public static final int POS_TRACE_3_DATA_LEN = 104;
    /**
     * Packed BCD holds two digits per byte, so track 2's 37 characters fit in (37+1)/2 = 19 bytes
     * and track 3's 104 characters in 104/2 = 52.
     */
    public static final int POS_TRACE_2_DATA_BCD_LEN = 19;
    public static final int POS_TRACE_3_DATA_BCD_LEN = 52;

    public static final int POS_TRANS_BILLS_LEN = 3;
    public static final int POS_YEAR_LEN = 4;
    public static final int POS_CARDHOLDTYPE_LEN = 20;
    public static final int POS_ISS_EXT_LEN = 20;
    public static final int POS_CUP_EXT_LEN = 20;
    public static final int POS_ACQ_EXT_LEN = 20;
    public static final int POS_MONEY_TYPE_LEN = 3;
    public static final int POS_WIN_POINT_LEN = 12;
    public static final int POS_FIRST_HANDPAY_LEN = 12;
    public static final int POS_ONCE_HANDPAY_LEN = 12;
    public static final int POS_DATA_634_LEN = 60;
    public static final int POS_IC_AID_MAX_LEN = 32;
    public static final int POS_IC_TC_MAX_LEN = 16;
    public static final int POS_DATA_44_LEN = 50;

    /**
     * Entry-mode codes are Strings so leading zeros survive; "01" stored as an int would become 1.
     * Compare them with equals rather than ==.
     */
    public static final String USE_NULL_TYPE = "00";
    public static final String USE_INPUT_TYPE = "01";
    public static final String USE_MAG_TYPE =  "02";
    public static final String USE_BARCODE_TYPE = "00";
    public static final String USE_04 = "00";
    public static final String USE_IC_TRUST_TYPE = "05";
    public static final String USE_RF_TYPE = "07";
    public static final String USE_IC_NO_TRUST_TYPE = "95" ;
    public static final String USE_CUPMOBILE_TYPE = "96";
    public static final String USE_ORDER_TYPE = "92";

    /**
     * Each flag is a distinct single bit and INPUT_NO is zero, so flags can be combined with OR
     * and tested with AND. For example, INPUT_STRIPE | INPUT_INSERTIC gives 0x03, and (mask &
     * INPUT_RFIC) != 0 checks for contactless.
     */
    public static final int INPUT_NO = (0x00);
    public static final int INPUT_STRIPE = (0x01);
    public static final int INPUT_INSERTIC = (0x02);
    public static final int INPUT_KEYIN = (0x04);
    public static final int INPUT_RFIC = (0x08);
    public static final int INPUT_FALLBACK_STRIPE = (0x10);
    public static final int INPUT_FALLBACK_KEYIN = (0x20);

    /**
     * Upper bound used when sizing data for ISO 8583 field 55.
     */
    public static final int FIELD_55_MAX_SIZE = 512;

    /**
     * One-character PIN flags, kept as strings like the entry-mode codes above.
     */
    public static final String PIN_NOT_INPUT = "2";
    public static final String PIN_INPUT = "1";

    /**
     * pack_8583 takes no arguments and returns nothing, so an implementer builds the message from
     * its own state. deal_resp is handed an int result code.
     */
    public static interface UpayProcListener {
        public void deal_resp(int retCode);
        public void pack_8583();
    }

    /**
     * Result codes are split by sign: the three negatives are the non-success outcomes, zero is
     * success, and 1 to 6 name the input source. A check such as ret > 0 therefore picks out a
     * card-read result.
     */
    public static final int UPAY_RET_CANCEL = (-9);
    public static final int UPAY_RET_TIME_OVER = (-8);
    public static final int UPAY_RET_TERMINATE = (-7);
    public static final int UPAY_RET_OK = (0);
    public static final int UPAY_RET_KEYIN = (1);//手输键盘
    public static final int UPAY_RET_MAGTEK = (2);//磁条
    public static final int UPAY_RET_ICC = (3);//接触式IC卡
    public static final int UPAY_RET_RFID = (4);//非接触器CR
    public static final int UPAY_RET_FALLBACK_MAGTEK = (5);//甩卡磁条
    public static final int UPAY_RET_FALLBACK_KEYIN = (6);//甩卡手输

    /**
     * Force modes run 0, 1, 2 and are not bit flags like INPUT_*, so compare them for equality
     * instead of masking them.
     */
    public static final int FORCE_NULL = (0x00);
    public static final int FORCE_IC = (0x01);
    public static final int FORCE_IC_FALLBACK = (0x02);
}
