/*
 * Holds the plain int and byte constants used by the card-payment code; the class has no methods
 * or state beyond them. Many values repeat across groups, so a value only has meaning within the
 * group it came from.
 */
package com.renlario.minipos.pub;

public class EmvInterface {
	
	/**
	 * '0' is stored as the int 48 and '1' below as 49, so these compare against digit characters
	 * rather than the numbers 0 and 1.
	 */
	public static int NO = '0';//不存储磁道数据
	
	public static int YES = '1';//保存磁道数据
	
	// 一般
	public static final int xn_true 			= 1;
	public static final int xn_false 			= 0;

	// 字段
	public static final int MAXLEN_AID 			= 16;
	public static final int MAXLEN_DOL 			= 256;
	public static final int MAXLEN_MODULUS 		= 248;
	public static final int MAXLEN_FILENAME 	= 256;
	// 账户类型
	// enbAccountType
	public static final byte ENB_BCTC 			= 0x01;
	/**
	 * Each flag here is a single bit from 0x01 to 0x20, so flags combine with OR and are tested
	 * with AND. For example, ENB_PBOC2 | ENB_VISA is 0x06, and adding ENB_QPBOCMSD gives 0x46.
	 */
	public static final byte ENB_PBOC2 			= 0x02;
	public static final byte ENB_VISA 			= 0x04;
	public static final byte ENB_MASTER 		= 0x08;
	public static final byte ENB_JCB 			= 0x10;
	public static final byte ENB_AMEX 			= 0x20;

	// 非接类型里面的enbQPBOCorProc需要在账户类型里面按位加上去
	public static final byte ENB_QPBOCMSD 		= 0x40;
	/**
	 * 0x80 exceeds the byte maximum of 127, so the cast makes it -128. Widening with & 0xff
	 * restores 128.
	 */
	public static final byte ENB_PBOCLESS 		= (byte) 0x80;

	// 交易类型 Emvparam.enbTransactionType
	// 用户启动交易的类型
	public static final byte EMV_GOODS_SERVICES = 0;//商品消费
	/**
	 * EMV_GOODS_SERVICES and EMV_SALE are both 0, so they cannot both be case labels in one
	 * switch.
	 */
	public static final byte EMV_CASH 			= 0x01;//非接 现金
	public static final byte EMV_CASHBACK 		= 0x09;//现金返还
	public static final byte EMV_INQUIRY 		= 0x31;//余额查询
	public static final byte EMV_TRANFER 		= 0x40;//非接 转帐
	public static final byte EMV_ADMIN 			= 0x66;//非接 管理
	public static final byte EMV_CASHDEPOSIT 	= 0x21;//非接 现金充值
	public static final byte EMV_PAYMENT 		= 0x50;//非接 支付
	public static final byte EMV_SALE 			= 0;
	// <特殊交易>
	public static final byte PBOC_READLOG 		= 0x0A;//非接 读取日志
	public static final byte UPLOAD_READLOG 	= 0x0B;//非接 读取上送日志
	/**
	 * The cast turns 0x99 into -103.
	 */
	public static final byte EMV_SIMPLE_PROC 	= (byte) 0x99;//联机 交易
	// <预授权>
	public static final byte EMV_PREAUTH 		= 3;//非接 预授权

	// 电子钱包的交易代码，Emvparam.enbEcashType
	// 用户启动交易的类型
	public static final byte PBOC_EC_BALANCE 	= 0x31;
	// <交易>
	public static final byte EC_TRANS 			= 0; 
	// <直接查询>
	public static final byte EC_INQUIRE 		= 0x67;
	// <圈存>
	// 电子现金转绑定 ： 授权现金入账
	public static final byte EC_BINDLOAD 		= 0x60;
	// 电子现金转正式夹 : 闪付现金转入圈存
	public static final byte EC_NOBINDLOAD 		= 0x62;
	// 现金充值: 非接口现金入账
	public static final byte EC_CASHLOAD 		= 0x63;

	// 最后金额的处理方式,Emvparam.enbEnd1GAC
	public static final byte EC_AMOUNT 			= 0x64; // 扣电子现金余额
	public static final byte EC_UPLOAD 			= 0x65; // 保存，交易成功数据上送
	public static final byte EC_CASHLOAD_VOID	= 0x17;//现金充值撤销


	// 卡片类型
	public static final byte MODE_RF_TYPE_UNKNOW = 0;
	/**
	 * The low values 1, 2 and 4 do not overlap 0x10 or 0x20, so a mode and an RF type can share
	 * one byte. For example, MODE_TYPE_RF | MODE_RF_TYPE_QPBOC is 0x22.
	 */
	public static final byte MODE_RF_TYPE_PBOC = 1;
	public static final byte MODE_RF_TYPE_QPBOC = 2;
	public static final byte MODE_RF_TYPE_MSD = 4;

	public static final byte MODE_TYPE_EC = 0x10;
	public static final byte MODE_TYPE_RF = 0x20;

	//脱机交易结果
	public static final int EMV_RES_UNKNOW = -3;
	/**
	 * Offline results run from -3 to 2, with EMV_RES_ACCEPT at 0.
	 */
	public static final int EMV_RES_AAR = -2;
	public static final int EMV_RES_REFUSE = -1;
	public static final int EMV_RES_ACCEPT = 0;
	public static final int EMV_RES_REQ_ONLINE = 1;
	public static final int EMV_RES_2GACAAC = 2;

	// 联机结果
	public static final int EMV_ONLINE_SUCC = 0; // 成功
	public static final int EMV_ONLINE_FAIL = -1; // 其他 失败

	// 输密码类型
	public static final byte OFFLINE_PIN_NOMAL = 0x03;
	/**
	 * The offline codes count down from 3 to 1, and ONLINE_PIN is 0.
	 */
	public static final byte OFFLINE_PIN_AGAIN = 0x02;
	public static final byte OFFLINE_PIN_LAST  = 0X01;
	public static final byte ONLINE_PIN        = 0x00;

	public static final int AMT_NO = 0;
	public static final int AMT_BEFORESEL = 1;
	public static final int AMT_AFTERSEL = 2;

	// RETURN VALUE 返回结果
	public static final int FALSE = 0; // 失败
	public static final int TRUE = 1; // 成功
	public static final int SUCC = 0; // 成功
	/**
	 * Every non-success code from here on is negative, running from FAIL at -1 down to GOTOUPCARD
	 * at -10.
	 */
	public static final int FAIL = -1; // 失败
	public static final int QUIT = -2; // 退出
	public static final int TIMEOUT = -3; // 超时
	public static final int GOTO = -4; // 需要走其他路线
	public static final int UNKNOW = -5; // 未知
	public static final int UNSUPPORT = -6; // 不支持
	public static final int TERMINATE = -7; // 交易中断
	public static final int GOTOCONTACT = -8; // 切接触
	public static final int GOTOOTHER = -9; // 发起其它交易
	public static final int GOTOUPCARD = -10; // 上卡
}
