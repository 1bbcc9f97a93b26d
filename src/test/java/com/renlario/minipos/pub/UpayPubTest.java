/*
 * Table-tests UpayPub's conversions with no terminal or Robolectric. Device error codes map to
 * BLUETOOTHCOMMRET, and one status byte maps both to a STARTEMVRESULT and to a POSSTATUS.
 * TRANSTYPE values map to EMV transaction-type numbers. Each table pairs an input with the
 * expected value at the same position.
 */
package com.renlario.minipos.pub;

import static org.junit.Assert.assertEquals;

import com.renlario.minipos.pub.BluetoothCommEnum.BLUETOOTHCOMMRET;
import com.renlario.minipos.pub.BluetoothCommEnum.POSSTATUS;
import com.renlario.minipos.pub.BluetoothCommEnum.STARTEMVRESULT;
import com.renlario.minipos.pub.BluetoothCommEnum.TRANSTYPE;

import org.junit.Test;

public class UpayPubTest {

	@Test
	public void deviceCodesMapToCommResults() {
		// Codes outside the mapped set, such as -120, 0x88 and 7, come back as OTHERERR; -121
		// gives CONNDISCONNECT.
		int[] codes = { 0, -1, -101, -102, -103, -104, -105, -106, -120, -121, 0x88, 7 };
		BLUETOOTHCOMMRET[] expected = { BLUETOOTHCOMMRET.NOERROR, BLUETOOTHCOMMRET.CANCEL,
				BLUETOOTHCOMMRET.CMDNOTSUPPORT, BLUETOOTHCOMMRET.PARAMSERR, BLUETOOTHCOMMRET.DATALENERR,
				BLUETOOTHCOMMRET.TIMEOUT, BLUETOOTHCOMMRET.CONNFAIL, BLUETOOTHCOMMRET.PARSEDATAERR,
				BLUETOOTHCOMMRET.OTHERERR, BLUETOOTHCOMMRET.CONNDISCONNECT, BLUETOOTHCOMMRET.OTHERERR,
				BLUETOOTHCOMMRET.OTHERERR };
		for (int i = 0; i < codes.length; i++) {
			assertEquals(expected[i], UpayPub.convertBluetoothCommErr(codes[i]));
		}
	}

	@Test
	public void posBytesMapToEmvResultsAndStatus() {
		// The same byte is read two ways. -1 is the 0xFF that the PosTerminal sends when it holds
		// no keys, hence DEFAULT. 3 is ONLINE for EMV but DEFAULT as a status, and 9 matches
		// neither table, giving REJECT and DEFAULT.
		byte[] bytes = { -2, -1, 0, 1, 2, 3, 9 };
		STARTEMVRESULT[] results = { STARTEMVRESULT.FALLBACK, STARTEMVRESULT.FAIL, STARTEMVRESULT.SUCC,
				STARTEMVRESULT.ACCEPT, STARTEMVRESULT.REJECT, STARTEMVRESULT.ONLINE, STARTEMVRESULT.REJECT };
		POSSTATUS[] status = { POSSTATUS.DEFAULT, POSSTATUS.DEFAULT, POSSTATUS.WORKKEYLOAD,
				POSSTATUS.MAINKEYLOAD, POSSTATUS.KEKLOAD, POSSTATUS.DEFAULT, POSSTATUS.DEFAULT };
		for (int i = 0; i < bytes.length; i++) {
			assertEquals(results[i], UpayPub.convertStartEmvResult(bytes[i]));
			assertEquals(status[i], UpayPub.convertPosStatus(bytes[i]));
		}
	}

	@Test
	public void transTypesMapToEmvCodes() {
		assertEquals(0, UpayPub.get_emv_trans_type(TRANSTYPE.FUNC_SALE));
		assertEquals(3, UpayPub.get_emv_trans_type(TRANSTYPE.FUNC_PREAUTH));
		assertEquals(49, UpayPub.get_emv_trans_type(TRANSTYPE.FUNC_BALANCE));
		assertEquals(103, UpayPub.get_emv_trans_type(TRANSTYPE.FUNC_EC_BALANCE));
		// A refund is expected as a negative code, -103.
		assertEquals(-103, UpayPub.get_emv_trans_type(TRANSTYPE.FUNC_REFUND));
	}
}
