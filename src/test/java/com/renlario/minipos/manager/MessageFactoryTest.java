package com.renlario.minipos.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.renlario.minipos.util.XnSetting;
import com.renlario.minipos.util.XnUtils;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageFactoryTest {

	private static Map<String, Object> parse(int cmd, String status, byte[] payload) {
		byte[] frame = new byte[payload.length + 12];
		byte[] head = { 'X', 'N', 0, 0, '/', 0, 0, 1, (byte) status.charAt(0), (byte) status.charAt(1) };
		System.arraycopy(head, 0, frame, 0, 10);
		System.arraycopy(payload, 0, frame, 10, payload.length);
		frame[frame.length - 2] = 0x03;
		Object[] got = new Object[1];
		MessageFactory.parseMessage(cmd, frame, frame.length, data -> got[0] = data);
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) got[0];
		return map;
	}

	@Test
	public void createPacketFramesCommandWithBcdLengthAndLrc() {
		XnSetting.ID = 0x21;
		byte[] data = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		byte[] buffer = new byte[64];
		int len = MessageFactory.createPacket(4, data, data.length, buffer);
		assertEquals(20, len);
		assertArrayEquals(new byte[] { 'X', 'N', 0x00, 0x14, '/', ':', 0x23, 0x21 }, Arrays.copyOf(buffer, 8));
		assertEquals(0x03, buffer[18]);
		byte lrc = 0;
		for (int i = 2; i < 19; i++) {
			lrc ^= buffer[i];
		}
		assertEquals(lrc, buffer[19]);
		assertEquals(-1, MessageFactory.createPacket(1, data, data.length, buffer));
	}

	@Test
	public void statusDigitsBecomeResultCodes() {
		assertEquals(0, XnUtils.getByte(parse(258, "00", new byte[8]), "result"));
		String[] status = { "01", "02", "03", "04", "06", "07" };
		int[] code = { -101, -102, -103, -120, -120, -104 };
		for (int i = 0; i < status.length; i++) {
			Map<String, Object> map = parse(258, status[i], new byte[8]);
			assertEquals(code[i], XnUtils.getByte(map, "result"));
			assertFalse(map.containsKey("random"));
		}
	}

	@Test
	public void payloadBecomesFields() {
		Map<String, Object> codes = parse(260, "00", "123456789012345TERM0001".getBytes());
		assertEquals("123456789012345", XnUtils.getString(codes, "mcode"));
		assertEquals("TERM0001", XnUtils.getString(codes, "tcode"));
		byte[] info = ("SN0000000000001" + "\u0001" + "\u0000\u0002V1" + "\u0000\u0003abc").getBytes();
		Map<String, Object> dev = parse(257, "00", info);
		assertEquals("SN0000000000001", XnUtils.getString(dev, "sn"));
		assertEquals(1, XnUtils.getByte(dev, "init_status"));
		assertArrayEquals(new byte[] { 0, 2, 'V', '1' }, XnUtils.getBytes(dev, "ver"));
		assertArrayEquals(new byte[] { 0, 3, 'a', 'b', 'c' }, XnUtils.getBytes(dev, "vinfo"));
	}
}
