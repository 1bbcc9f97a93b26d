/*
 * Groups the nested enums shared across the point-of-sale layer. Most of them store an int code in
 * a private field and expose it through toByte(), which narrows the int to a single byte. The
 * others carry no code, so only their name and declaration order identify them. There is no shared
 * state and no required call order. Each enum is a separate type, even where names and codes
 * match, so one cannot be passed where another is expected.
 */
package com.renlario.minipos.pub;

public class BluetoothCommEnum {

	public enum POSKEYTYPE
	{
		/**
		 * The codes are not contiguous: OK is 0 and CANCEL is 6. So ordinal() cannot stand in for
		 * toByte(), since CANCEL.ordinal() is 1.
		 */
		OK(0x00), CANCEL(0x06), ;
		private int m_key;
		private POSKEYTYPE (int key)
	    {
	    	m_key = key;
	    }
		
		/**
		 * The cast keeps the low eight bits of the int. Every code in this enum is under 0x80, so
		 * the value comes through unchanged.
		 */
		public byte toByte()
	    {
	    	return (byte)m_key;
	    }
	}
	
	public enum	TRADEDISMODE
	{
		TRADEDISTYPE(0x01), TRADEDISMSG(0x02);
		
		private int m_mode;
		private TRADEDISMODE (int mode)
	    {
			m_mode = mode;
	    }
		
		public byte toByte()
	    {
	    	return (byte)m_mode;
	    }
	}
	
	public enum	KEYINDEX
	{
		/**
		 * Each code equals its constant's ordinal, from 0 to 9. For example, INDEX7.toByte()
		 * returns 7.
		 */
		INDEX0(0x00), INDEX1(0x01), INDEX2(0x02), INDEX3(0x03), INDEX4(0x04), 
		INDEX5(0x05), INDEX6(0x06), INDEX7(0x07), INDEX8(0x08), INDEX9(0x09);
		
		private int m_key;
		private KEYINDEX(int key)
	    {
			m_key = key;
	    }
		
		public byte toByte()
	    {
	    	return (byte)m_key;
	    }
	}
	
	public enum	MACALG
	{
		/**
		 * Codes 0, 1 and 2 match the declaration order, so reordering these constants would break
		 * that match without changing toByte().
		 */
		UCB(0x00), X99(0x01), EBC(0x02); 
		
		private int m_macAlg;
		private MACALG (int macAlg)
	    {
			m_macAlg = macAlg;
	    }
		
		public byte toByte()
	    {
	    	return (byte)m_macAlg;
	    }
	}
	
	public enum	MAINKEYENCRYPT
	{
		KEK(0x00), MAINKEY(0x01);
		
		private int m_encrypt;
		private MAINKEYENCRYPT(int encrypt)
	    {
			m_encrypt = encrypt;
	    }
		
		public byte toByte()
	    {
	    	return (byte)m_encrypt;
	    }
	}
	
	public enum	WORKKEYTYPE
	{
		/**
		 * Codes start at 1, so toByte() is the ordinal plus one. For example, DOUBLEMAG has
		 * ordinal 2 and returns 3.
		 */
		SIGNALE(0x01), DOUBLE(0x02) , DOUBLEMAG(0x03);
		
		private int m_workKeyType;
		private WORKKEYTYPE(int workKeyType)
	    {
			m_workKeyType = workKeyType;
	    }
		
		public byte toByte()
	    {
	    	return (byte)m_workKeyType;
	    }
	}
	
	public enum	MAINKEYTYPE
	{
		/**
		 * MAINKEYTYPE and KEKTYPE declare the same names and codes but stay distinct enum types.
		 */
		SIGNALE(0x01), DOUBLE(0x02);
		
		private int m_mainKeyLen;
		private MAINKEYTYPE(int mainkeyType)
	    {
			m_mainKeyLen = mainkeyType;
	    }
		
		public byte toByte()
	    {
	    	return (byte)m_mainKeyLen;
	    }
	}

	public enum	KEKTYPE
	{
		SIGNALE(0x01), DOUBLE(0x02);
		
		private int m_kekType;
		private KEKTYPE(int kektype)
	    {
	    	m_kekType = kektype;
	    }
		
		public byte toByte()
	    {
	    	return (byte)m_kekType;
	    }
	}
	
	public enum	POWERACTION
	{
		POWEROFF(0x01), SUSPEND(0x02);
		
		private int m_action;
		private POWERACTION (int action)
	    {
	    	m_action = action;
	    }
		
		public byte toByte()
	    {
	    	return (byte)m_action;
	    }
	}

	//更新下载错误代码
	public enum UPDATEERRORCODE
	{
		/**
		 * Has no code, so only the name or ordinal identifies each value, and inserting a constant
		 * shifts the ordinals after it.
		 */
		CANCEL, FILENOTFOUND, OTHERERROR;
	}
	
	//蓝牙通信状态
	public enum BLUETOOTHCOMMRET
	{
		NOERROR, 		//无错误
		CANCEL,			//用户取消
		CMDNOTSUPPORT, 	//命令不支持
		PARAMSERR, 		//参数错误
		DATALENERR,		//返回值长度错误
		TIMEOUT, 		//超时
		CONNFAIL,		//打开连接失败
		CONNDISCONNECT, //连接断开
		PARSEDATAERR, 	//应用报文解析出错
		OTHERERR; 		//其他错误
	}

	public enum	POSSTATUS
	{
		/**
		 * DEFAULT's 0xff does not fit a signed byte, so toByte() returns -1. To get 255 back,
		 * widen it with (b & 0xff).
		 */
		WORKKEYLOAD(0x00), MAINKEYLOAD(0x01) , KEKLOAD(0x02) , DEFAULT(0xff);

		private int m_status;
		private POSSTATUS (int status)
	    {
	    	m_status = status;
	    }
		
		public byte toByte()
	    {
	    	return (byte)m_status;
	    }
	}
	
	public enum	PANMASK
	{
		NOMASK(0x00), MASK(0x01);
		
		private int m_mask;
		private PANMASK (int mask)
	    {
	    	m_mask = mask;
	    }
		
		public byte toByte()
	    {
	    	return (byte)m_mask;
	    }
	}
	
	 // 读卡类型
	public enum OPENCARDTYPE
	{
		/**
		 * COMBINED's 0x03 is the bitwise OR of MAGCARD 0x01 and IC 0x02.
		 */
		MAGCARD(0x01), IC(0x02), COMBINED(0x03);
		
		private int m_type;
		private OPENCARDTYPE(int type)
	    {
	    	m_type = type;
	    }
		
		public byte toByte()
	    {
	    	return (byte)m_type;
	    }
	}
	
	public enum SWIPECARDTYPE
	{
		/**
		 * Has no code, so comparisons rely on identity or ordinal.
		 */
		ICCARD, MAGCARD, RFID, USERCACEL;
	}
	
	public enum READCARDTRACK
	{
		/**
		 * COMBINED's 0x06 is the bitwise OR of TRACK2 0x02 and TRACK3 0x04.
		 */
		TRACK2(0x02), TRACK3(0x04), COMBINED(0x06);
		
		private int m_track;
		private READCARDTRACK(int track)
	    {
			m_track = track;
	    }
		
		public byte toByte()
	    {
	    	return (byte)m_track;
	    }
	}

	// 交易类型
	public enum TRANSTYPE
	{
		/**
		 * These constants carry no code. The last one, COUNTTRANSTYPECOUNT, has ordinal 65, which
		 * is the number of constants declared before it. Any constant added after it would break
		 * that equality.
		 */
		FUNC_BALANCE, // 余额查询
		FUNC_SALE, // 消费
		FUNC_PREAUTH, // 预授权
		FUNC_AUTHSALE, // 预授权完成
		FUNC_AUTHSALEOFF, // 预授权完成(通知)
		FUNC_AUTHSETTLE, // 预授权结算
		FUNC_ADDTO_PREAUTH, // 预授权完成(清算)
		FUNC_REFUND, // 退货
		FUNC_VOID_SALE, // 消费撤销
		FUNC_VOID_AUTHSALE, // 预授权完成撤销
		FUNC_VOID_AUTHSETTLE, // 预授权结算
		FUNC_VOID_PREAUTH, // 预授权撤销
		FUNC_VOID_REFUND, // 退货撤销
		FUNC_OFFLINE, // 结算

		FUNC_ADJUST, // 结算调整
		FUNC_EP_LOAD, // 电子钱包充值

		FUNC_EP_PURCHASE, // 电子钱包消费
		FUNC_CASH_EP_LOAD, // 现金充电子钱包
		FUNC_NOT_BIND_EP_LOAD, // 非接充正式钱包
		FUNC_INSTALMENT, // 分期付款
		FUNC_VOID_INSTALMENT, // 分期撤销
		FUNC_BONUS_IIS_SALE, // 积分返现消费
		FUNC_VOID_BONUS_IIS_SALE, // 积分返现消费撤销
		FUNC_BONUS_ALLIANCE, // 联盟积分消费
		FUNC_VOID_BONUS_ALLIANCE, // 联盟积分消费撤销
		FUNC_ALLIANCE_BALANCE, // 联盟积分查询
		FUNC_ALLIANCE_REFUND, // 联盟积分消费退货
		FUNC_INTEGRALSIGNIN, // 一次性签到
		FUNC_QPBOC, // 快速支付
		FUNC_EC_PURCHASE, // 圈存消费 （电卡消费）
		FUNC_EC_LOAD, // 电子现金卡绑定充值
		FUNC_EC_LOAD_CASH, // 电子现金现金充值
		FUNC_EC_NOT_BIND_OUT, // 闪付绑定，电子现金转出
		FUNC_EC_NOT_BIND_IN, // 闪付现金转入圈存
		FUNC_EC_VOID_LOAD_CASH, // 电子现金现金充值撤销
		FUNC_EC_REFUND, // 电子现金现金退货
		FUNC_EC_BALANCE, // 电子现金余额查询
		FUNC_APPOINTMENT_SALE, // 预约消费
		FUNC_VOID_APPOINTMENT_SALE, // 预约消费撤销
		FUNC_MAG_LOAD_CASH, // 授权现金入账
		FUNC_MAG_LOAD_ACCOUNT, // 账户入账
		FUNC_PHONE_SALE, // 手机消费
		FUNC_VOID_PHONE_SALE, // 手机消费撤销
		FUNC_REFUND_PHONE_SALE, // 手机退货
		FUNC_PHONE_PREAUTH, // 手机预授权
		FUNC_VOID_PHONE_PREAUTH, // 手机预授权撤销
		FUNC_PHONE_AUTHSALE, // 手机预授权结算
		FUNC_PHONE_AUTHSALEOFF, // 手机预授权完成（请求）
		FUNC_VOID_PHONE_AUTHSALE, // 手机预授权完成撤销
		FUNC_PHONE_BALANCE, // 手机余额查询
		FUNC_ORDER_SALE, // 订购消费
		FUNC_VOID_ORDER_SALE, // 订购消费撤销
		FUNC_ORDER_PREAUTH, // 订购预授权
		FUNC_VOID_ORDER_PREAUTH, // 订购预授权撤销
		FUNC_ORDER_AUTHSALE, // 订购预授权完成
		FUNC_VOID_ORDER_AUTHSALE, // 订购预授权完成撤销
		FUNC_ORDER_AUTHSALEOFF, // 订购预授权完成（请求）
		FUNC_ORDER_REFUND, // 订购退货
		FUNC_EMV_SCRIPE, // IC卡脚本通知（IC卡第二次冲正）

		FUNC_EMV_REFUND, // 发卡行管理员消息
		FUNC_PBOC_LOG, // IC卡交易日志查询
		FUNC_LOAD_LOG, 
		FUNC_REVERSAL, // 冲正
		FUNC_TC, // 批上送
		FUNC_SETTLE, // 签到/签退
		COUNTTRANSTYPECOUNT, // 集合数量

	}

	public enum ICPUBLICKEYACTION
	{
		/**
		 * Codes 1 to 5 run in declaration order, so each code is the ordinal plus one. ICAIDACTION
		 * below uses the same names and codes.
		 */
		CLEAR(0x01), ADD(0x02), DELETE(0x03), READLIST(0x04), READAPPOINT(0x05);
		
		private int m_action;
		private ICPUBLICKEYACTION (int action)
	    {
	    	m_action = action;
	    }

		public byte toByte()
	    {
	    	return (byte)m_action;
	    }
	}

	public enum ICAIDACTION
	{
		CLEAR(0x01), ADD(0x02), DELETE(0x03), READLIST(0x04), READAPPOINT(0x05);
		
		private int m_action;
		private ICAIDACTION (int action)
	    {
	    	m_action = action;
	    }
		
		public byte toByte()
	    {
	    	return (byte)m_action;
	    }
	}

	public enum STARTEMVRESULT
	{
		/**
		 * Has no code, so callers can only compare these results by identity or ordinal.
		 */
		SUCC, ACCEPT, REJECT, ONLINE, FAIL, FALLBACK
	}

	public enum ECASHPERMIT
	{
		/**
		 * FORBIT maps to 0 and PERMIT to 1.
		 */
		FORBIT(0x00), PERMIT(0x01);

		private int m_permit;
		private ECASHPERMIT (int ecpermit)
	    {
			m_permit = ecpermit;
	    }
		
		public byte toByte()
	    {
	    	return (byte)m_permit;
	    }
	}

	public enum	FORCEONLINE
	{
		NO(0x00), YES(0x01);
		
		private int m_force;
		private FORCEONLINE	 (int type)
	    {
			m_force = type;
	    }
		
		public byte toByte()
	    {
	    	return (byte)m_force;
	    }
	}

	public enum EMVEXECTYPE
	{
		/**
		 * FULL (0x06) is declared before PART (0x01), so ordinal order does not follow code order.
		 */
		FULL(0x06), PART(0x01);
		
		private int m_type;
		private EMVEXECTYPE(int type)
	    {
	    	m_type = type;
	    }
		
		public byte toByte()
	    {
	    	return (byte)m_type;
	    }
	}

	public enum EMVDEALONLINERSP
	{
		/**
		 * As with POSSTATUS.DEFAULT, FAIL's 0xff narrows to byte -1. SUCC gives 1 and REJECT gives
		 * 4.
		 */
		SUCC(0x01), REJECT(0x04), FAIL(0xff);
		
		private int m_result;
		private EMVDEALONLINERSP(int result)
	    {
	    	m_result = result;
	    }
		
		public byte toByte()
	    {
	    	return (byte)m_result;
	    }
	}
	
	
}
