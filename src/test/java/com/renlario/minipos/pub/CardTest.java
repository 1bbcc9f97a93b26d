/*
 * Tests the card-reader and EMV commands against the PosTerminal inherited from PosTestBase,
 * connected before each test by link(). Each test loads a magnetic or IC card into the terminal,
 * calls one BluetoothControler method and checks the decoded fields. The IC tests share the card
 * TLVs from insertIcCard and the sale parameters from startEmv. StartEmv has to run first for
 * GetEmvData to return the transaction tags, and ExecutEmv or EndEmv leave no tags behind.
 */
package com.renlario.minipos.pub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renlario.minipos.pub.BluetoothCommEnum.BLUETOOTHCOMMRET;
import com.renlario.minipos.pub.BluetoothCommEnum.ECASHPERMIT;
import com.renlario.minipos.pub.BluetoothCommEnum.EMVDEALONLINERSP;
import com.renlario.minipos.pub.BluetoothCommEnum.EMVEXECTYPE;
import com.renlario.minipos.pub.BluetoothCommEnum.FORCEONLINE;
import com.renlario.minipos.pub.BluetoothCommEnum.ICAIDACTION;
import com.renlario.minipos.pub.BluetoothCommEnum.ICPUBLICKEYACTION;
import com.renlario.minipos.pub.BluetoothCommEnum.OPENCARDTYPE;
import com.renlario.minipos.pub.BluetoothCommEnum.PANMASK;
import com.renlario.minipos.pub.BluetoothCommEnum.POSKEYTYPE;
import com.renlario.minipos.pub.BluetoothCommEnum.READCARDTRACK;
import com.renlario.minipos.pub.BluetoothCommEnum.STARTEMVRESULT;
import com.renlario.minipos.pub.BluetoothCommEnum.SWIPECARDTYPE;
import com.renlario.minipos.pub.BluetoothCommEnum.TRADEDISMODE;
import com.renlario.minipos.pub.BluetoothCommEnum.TRANSTYPE;
import com.renlario.minipos.stubs.PosTerminal;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class CardTest extends PosTestBase {

	/**
	 * The 37-character track 2 has 19 PAN digits, '=', expiry 2512 and service code 201, which
	 * readMagcardReturnsTracks asserts.
	 */
	private static final String TRACK2 = "6222021234567890123=25122011234567890";
	private static final String TRACK3 = "996222021234567890123=1561560500050006001013777";

	@Before
	public void link() {
		connect();
	}

	private void insertIcCard() {
		Map<String, byte[]> tlvs = new LinkedHashMap<String, byte[]>();
		// The 19-digit PAN is padded with F to 20 nibbles, filling 10 bytes.
		tlvs.put("5A", PosTerminal.hex("6222021234567890123F"));
		// Track 2 equivalent uses D as the separator plus a trailing F pad; ExecutEmv returns it
		// lower-cased with the F dropped, as executEmvRunsWholeFlow checks.
		tlvs.put("57", PosTerminal.hex("6222021234567890123D2512201123456F"));
		tlvs.put("5F24", PosTerminal.hex("251231"));
		tlvs.put("5F34", PosTerminal.hex("01"));
		tlvs.put("9F26", PosTerminal.hex("1122334455667788"));
		tlvs.put("82", PosTerminal.hex("7C00"));
		tlvs.put("9F36", PosTerminal.hex("0001"));
		// 5000 is the line startEmvAcceptsWithinOfflineLimit crosses: 1000 is accepted offline and
		// 6000 goes online.
		pos.insertIcCard(tlvs, 5000);
	}

	/**
	 * The other amount is fixed at 0 with a full-flow sale; only the amount and FORCEONLINE vary
	 * between tests.
	 */
	private StartEmvResult startEmv(long amount, FORCEONLINE online) {
		return BluetoothControler.StartEmv(context, amount, 0, TRANSTYPE.FUNC_SALE, ECASHPERMIT.FORBIT,
				EMVEXECTYPE.FULL, online);
	}

	/**
	 * Lists the decoded tags in reply order as spaced hex, e.g. "5A 9F02".
	 */
	private static String tags(GetEmvDataResult r) {
		StringBuilder sb = new StringBuilder();
		for (GetEmvDataResult.Tlv tlv : r.tlvVector) {
			sb.append(PosTerminal.hexText(tlv.tag)).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void openCardReaderReportsCardKind() {
		pos.insertMagCard(TRACK2, null);
		OpenCardReaderResult mag = BluetoothControler.OpenCardReader(context, "SALE", 100, 10, OPENCARDTYPE.COMBINED, "swipe");
		assertEquals(BLUETOOTHCOMMRET.NOERROR, mag.commResult);
		assertEquals(SWIPECARDTYPE.MAGCARD, mag.cardType);
		insertIcCard();
		// Inserting the IC card after the swipe and opening in IC mode reports ICCARD.
		assertEquals(SWIPECARDTYPE.ICCARD, BluetoothControler.OpenCardReaderEx(context, "SALE", 0, 10,
				OPENCARDTYPE.IC, "insert", TRADEDISMODE.TRADEDISMSG).cardType);
	}

	@Test
	public void noCardWithinCallersTimeout() {
		// The link timeout is raised above the card wait of 1, so the reader gives up first. The
		// call returns NOERROR with USERCACEL rather than TIMEOUT, the reverse of
		// unansweredCommandTimesOut. The finally block puts 60 back so later tests don't run with
		// 5.
		CommBlue.SetTimeout(5);
		try {
			OpenCardReaderResult r = BluetoothControler.OpenCardReader(context, "SALE", 100, 1, OPENCARDTYPE.COMBINED, "swipe");
			assertEquals(BLUETOOTHCOMMRET.NOERROR, r.commResult);
			assertEquals(SWIPECARDTYPE.USERCACEL, r.cardType);
		} finally {
			CommBlue.SetTimeout(60);
		}
	}

	@Test
	public void readMagcardReturnsTracks() {
		pos.insertMagCard(TRACK2, TRACK3);
		ReadMagcardResult r = BluetoothControler.ReadMagcard(context, READCARDTRACK.COMBINED, PANMASK.NOMASK);
		assertEquals(BLUETOOTHCOMMRET.NOERROR, r.commResult);
		assertTrue(r.readResult);
		assertEquals("6222021234567890123", r.sPan);
		assertEquals("2512", r.sExpData);
		assertArrayEquals("201".getBytes(), r.serviceCode);
		// Track2Len counts characters: 19 + 1 + 17 = 37.
		assertEquals(TRACK2.length(), r.Track2Len);
		assertEquals(TRACK2, r.sTrack2);
		assertEquals(TRACK3, r.sTrack3);
	}

	@Test
	public void readMagcardMasksPanAndLacksTrack3() {
		pos.insertMagCard(TRACK2, null);
		ReadMagcardResult r = BluetoothControler.ReadMagcard(context, READCARDTRACK.COMBINED, PANMASK.MASK);
		// The first six and last four digits stay, so 19 − 10 = 9 asterisks.
		assertEquals("622202*********0123", r.sPan);
		assertEquals(PANMASK.MASK, r.panMask);
		assertEquals(0, r.Track3Len);
		assertEquals("", r.sTrack3);
		assertEquals(TRACK2, r.sTrack2);
	}

	@Test
	public void icPublicKeysAddListReadDeleteClear() {
		// k1 is 7 bytes and k2 is 8, so the joined READLIST reply is 15 bytes in add order.
		byte[] k1 = PosTerminal.hex("A00000033301C0");
		byte[] k2 = PosTerminal.hex("A00000033302D1D2");
		BluetoothControler.ICPublicKeyManage(context, ICPUBLICKEYACTION.ADD, k1);
		assertEquals(BLUETOOTHCOMMRET.NOERROR, BluetoothControler.ICPublicKeyManage(context, ICPUBLICKEYACTION.ADD, k2).commResult);
		ICPublicKeyResult list = BluetoothControler.ICPublicKeyManage(context, ICPUBLICKEYACTION.READLIST, new byte[0]);
		assertArrayEquals(concat(k1, k2), list.publicKey);
		assertEquals(15, list.publicKeyLen);
		// The six-byte prefix A00000033302 is enough to select k2 for READAPPOINT.
		byte[] one = BluetoothControler.ICPublicKeyManage(context, ICPUBLICKEYACTION.READAPPOINT, PosTerminal.hex("A00000033302")).publicKey;
		assertArrayEquals(k2, one);
		// DELETE takes the full key bytes and leaves only k2 listed.
		BluetoothControler.ICPublicKeyManage(context, ICPUBLICKEYACTION.DELETE, k1);
		assertArrayEquals(k2, BluetoothControler.ICPublicKeyManage(context, ICPUBLICKEYACTION.READLIST, new byte[0]).publicKey);
		BluetoothControler.ICPublicKeyManage(context, ICPUBLICKEYACTION.CLEAR, new byte[0]);
		assertEquals(0, BluetoothControler.ICPublicKeyManage(context, ICPUBLICKEYACTION.READLIST, new byte[0]).publicKeyLen);
	}

	@Test
	public void icAidsAddAndList() {
		byte[] aid = PosTerminal.hex("A000000333010101");
		BluetoothControler.ICAidManage(context, ICAIDACTION.ADD, aid);
		ICAidResult r = BluetoothControler.ICAidManage(context, ICAIDACTION.READLIST, new byte[0]);
		assertEquals(BLUETOOTHCOMMRET.NOERROR, r.commResult);
		assertArrayEquals(aid, r.aid);
		assertEquals(8, r.aidLen);
	}

	@Test
	public void startEmvAcceptsWithinOfflineLimit() {
		insertIcCard();
		StartEmvResult r = startEmv(1000, FORCEONLINE.NO);
		assertEquals(BLUETOOTHCOMMRET.NOERROR, r.commResult);
		assertEquals(STARTEMVRESULT.ACCEPT, r.execResult);
		assertFalse(r.onlinePinInput);
		// Same card, but 6000 exceeds the 5000 line, so the result is ONLINE instead of ACCEPT.
		assertEquals(STARTEMVRESULT.ONLINE, startEmv(6000, FORCEONLINE.NO).execResult);
	}

	@Test
	public void getEmvDataForGivenAndDefaultTags() {
		insertIcCard();
		startEmv(1234, FORCEONLINE.NO);
		// DF01 is asked for but the reply carries only 5A and 9F02. The amount 1234 comes back as
		// six BCD bytes.
		GetEmvDataResult given = BluetoothControler.GetEmvData(context, PosTerminal.hex("5A9F02DF01"));
		assertEquals(BLUETOOTHCOMMRET.NOERROR, given.commResult);
		assertEquals("5A 9F02", tags(given));
		assertArrayEquals(PosTerminal.hex("000000001234"), given.tlvVector.get(1).data);
		assertEquals(6, given.tlvVector.get(1).dataLen);
		// A null tag list returns this default set in this fixed order.
		assertEquals("9F26 9F36 9C 9F02 82 9F03", tags(BluetoothControler.GetEmvData(context, null)));
	}

	@Test
	public void executEmvRunsWholeFlow() {
		insertIcCard();
		loadKeys();
		pos.typePin("4321");
		// FORCEONLINE.YES gives ONLINE even though 1000 is within the 5000 limit.
		ExecutEmvResult r = BluetoothControler.ExecutEmv(context, 1000, 0, TRANSTYPE.FUNC_SALE, ECASHPERMIT.FORBIT,
				EMVEXECTYPE.FULL, FORCEONLINE.YES, null, 6, 30);
		assertEquals(BLUETOOTHCOMMRET.NOERROR, r.commResult);
		assertTrue(r.emvResult);
		assertEquals(STARTEMVRESULT.ONLINE, r.startResult.execResult);
		assertEquals("6222021234567890123", r.tracksResult.pan);
		assertEquals("6222021234567890123d2512201123456", r.tracksResult.Track2);
		assertEquals("251231", r.tracksResult.expridDate);
		assertEquals("01", r.tracksResult.panserial);
		assertEquals("9F26 9F36 9C 9F02 82 9F03", tags(r.dataResult));
		assertEquals(POSKEYTYPE.OK, r.pinResult.keyType);
		assertEquals(4, r.pinResult.pwdLen);
		// No tags remain afterwards, so ExecutEmv has ended the transaction itself.
		assertEquals(0, BluetoothControler.GetEmvData(context, null).tlvVector.size());
	}

	@Test
	public void executEmvStopsOnRejectedStart() {
		// Only a magnetic card is present, so StartEmv rejects and no track step runs.
		pos.insertMagCard(TRACK2, null);
		ExecutEmvResult r = BluetoothControler.ExecutEmv(context, 1000, 0, TRANSTYPE.FUNC_SALE, ECASHPERMIT.FORBIT,
				EMVEXECTYPE.FULL, FORCEONLINE.NO, null, 6, 30);
		assertEquals(STARTEMVRESULT.REJECT, r.startResult.execResult);
		assertFalse(r.emvResult);
		assertNull(r.tracksResult);
		// Once disconnected, ExecutEmv reports CONNDISCONNECT as its commResult.
		BluetoothControler.disconnectPos(context);
		assertEquals(BLUETOOTHCOMMRET.CONNDISCONNECT, BluetoothControler.ExecutEmv(context, 1000, 0, TRANSTYPE.FUNC_SALE,
				ECASHPERMIT.FORBIT, EMVEXECTYPE.FULL, FORCEONLINE.NO, null, 6, 30).commResult);
	}

	@Test
	public void emvDealOnlineRspApprovedOrFailed() {
		// Tag 8A, length 2, value "00" in ASCII: the approval response code.
		byte[] approved = PosTerminal.hex("8A023030");
		EmvDealOnlineRspResult r = BluetoothControler.EmvDealOnlineRsp(context, true, approved, approved.length);
		assertEquals(BLUETOOTHCOMMRET.NOERROR, r.commResult);
		assertEquals(EMVDEALONLINERSP.SUCC, r.authResult);
		// Passing false with no data yields FAIL, whatever the data would have said.
		assertEquals(EMVDEALONLINERSP.FAIL, BluetoothControler.EmvDealOnlineRsp(context, false, new byte[0], 0).authResult);
	}

	@Test
	public void emvDealOnlineRspDeclineAndSentLength() {
		// Response code "05" in ASCII gives REJECT.
		byte[] declined = PosTerminal.hex("8A023035");
		assertEquals(EMVDEALONLINERSP.REJECT, BluetoothControler.EmvDealOnlineRsp(context, true, declined, 4).authResult);
		// The buffer holds the approved item then a declined one. Only the first 4 bytes are sent,
		// so the result is SUCC, which proves the length argument bounds what is sent.
		byte[] buffer = PosTerminal.hex("8A0230308A023035");
		assertEquals(EMVDEALONLINERSP.SUCC, BluetoothControler.EmvDealOnlineRsp(context, true, buffer, 4).authResult);
	}

	@Test
	public void endEmvEndsTransaction() {
		insertIcCard();
		startEmv(1000, FORCEONLINE.NO);
		assertEquals(BLUETOOTHCOMMRET.NOERROR, BluetoothControler.EndEmv(context).commResult);
		// EndEmv clears the transaction, so a later GetEmvData finds no tags.
		assertEquals(0, BluetoothControler.GetEmvData(context, null).tlvVector.size());
	}
}
