// Stand-in for the Bluetooth card reader (the POS): test equipment, not part of the SDK.
package com.renlario.minipos.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A stand-in for the Bluetooth card reader (the POS), which does not exist on these machines. It
 * is a plain device, not part of the SDK: it reads the request frames that the SDK writes into
 * the socket, checks their LRC and answers each command, computing every answer from what it was
 * sent or given (the card put in, the PIN typed on its keypad, its settings). It reads and
 * answers on a thread of its own. Keys reach it in clear.
 */
public class PosTerminal {

	private final String sn;
	private final String version;
	private final String customInfo;

	private volatile InputStream in;
	private OutputStream out;
	private volatile boolean running;

	// the card put in and the keypad
	private volatile String magTrack2;
	private volatile String magTrack3;
	private volatile Map<String, byte[]> icCard;
	private volatile long icOfflineLimit;
	private volatile String keypadPin = "";
	private volatile boolean keypadCancel;

	// keys: index -> key; work keys: main index -> {PIN, MAC, track}
	private byte[] kek;
	private final byte[][] mainKeys = new byte[10][];
	private final byte[][][] workKeys = new byte[10][][];
	private int currentIndex;

	private final List<byte[]> publicKeys = new ArrayList<byte[]>();
	private final List<byte[]> aids = new ArrayList<byte[]>();
	private Map<String, byte[]> transaction;
	private volatile int waitGeneration;

	private byte[] codes = new byte[23];
	private String clock = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	public volatile int[] lastBeep;
	public volatile int powerAction;
	public volatile int resetCount;

	private byte[] image = new byte[0];
	private int damageOffset = -1;
	private int flashSize = Integer.MAX_VALUE;
	private volatile int replySplit;

	public PosTerminal(String sn, String version, String customInfo) {
		this.sn = sn;
		this.version = version;
		this.customInfo = customInfo;
	}

	/** A magnetic card whose track 2 reads PAN=YYMM service code...; track3 may be null. */
	public void insertMagCard(String track2, String track3) {
		magTrack2 = track2;
		magTrack3 = track3;
		icCard = null;
	}

	/** An IC card holding these TLVs, which approves offline up to offlineLimit. */
	public void insertIcCard(Map<String, byte[]> tlvs, long offlineLimit) {
		icCard = tlvs;
		icOfflineLimit = offlineLimit;
		magTrack2 = null;
	}

	public void typePin(String pin) {
		keypadPin = pin;
		keypadCancel = false;
	}

	public void pressCancel() {
		keypadCancel = true;
	}

	/** The block that arrives for this offset is changed on the way in, once. */
	public synchronized void damageBlockAt(int offset) {
		damageOffset = offset;
	}

	/** Blocks that would end past this many bytes are refused with code "01", as by a full flash. */
	public synchronized void limitFlash(int bytes) {
		flashSize = bytes;
	}

	/** Each reply then comes in two pieces, the first this many bytes long, as over a slow link. */
	public void splitRepliesAfter(int bytes) {
		replySplit = bytes;
	}

	public synchronized byte[] image() {
		return image.clone();
	}

	public synchronized void attach(InputStream requests, OutputStream replies) {
		in = requests;
		out = replies;
		running = true;
		Thread t = new Thread(this::serve, "pos-terminal");
		t.setDaemon(true);
		t.start();
	}

	public void close() {
		running = false;
		waitGeneration++;
	}

	private void serve() {
		try {
			while (running) {
				byte[] frame = readFrame();
				if (frame != null) {
					handle(frame);
				}
			}
		} catch (IOException e) {
			running = false;
		}
	}

	/** One request: 'X' 'N', BCD length n, '/', n bytes up to ETX, LRC; null when it is not valid. */
	private byte[] readFrame() throws IOException {
		byte[] head = readBytes(1);
		if (head == null || head[0] != 'X' || (head = readBytes(1)) == null || head[0] != 'N') {
			return null;
		}
		byte[] len = readBytes(2);
		if (len == null) {
			return null;
		}
		int n = bcd(len[0]) * 100 + bcd(len[1]);
		byte[] rest = readBytes(n + 2);
		if (rest == null || rest[0] != '/') {
			return null;
		}
		byte lrc = (byte) (len[0] ^ len[1]);
		for (int i = 0; i < n + 1; i++) {
			lrc ^= rest[i];
		}
		return lrc == rest[n + 1] ? Arrays.copyOfRange(rest, 1, n + 1) : null;
	}

	private byte[] readBytes(int count) throws IOException {
		byte[] b = new byte[count];
		int got = 0;
		while (got < count) {
			if (!running) {
				return null;
			}
			if (in.available() > 0) {
				got += in.read(b, got, count - got);
			} else {
				pause(5);
			}
		}
		return b;
	}

	/** body: two command bytes, ID, payload, ETX. */
	private void handle(byte[] body) {
		int cmd = ((body[0] & 0xFF) << 8) | (body[1] & 0xFF);
		Req r = new Req(body, Arrays.copyOfRange(body, 3, body.length - 1));
		switch (cmd) {
		case 0x3A21:
			byte[] key = key(r.next(1)[0], r.next(8), r.next(8));
			boolean ok = Arrays.equals(r.next(4), kvc(key));
			if (ok) {
				kek = key;
			}
			r.reply("00", ok ? 0 : 1);
			break;
		case 0x3A22:
			r.next(1);
			int index = r.next(1)[0];
			key = key(r.next(1)[0], r.next(8), r.next(8));
			ok = index >= 0 && index < 10 && Arrays.equals(r.next(4), kvc(key));
			if (ok) {
				mainKeys[index] = key;
			}
			r.reply("00", ok ? 0 : 1);
			break;
		case 0x3A23:
			index = r.next(1)[0];
			int type = r.next(1)[0];
			byte[][] keys = new byte[3][];
			ok = index >= 0 && index < 10 && mainKeys[index] != null;
			// the SDK sends a track key of zeros when it has none
			for (int i = 0; i < 3; i++) {
				keys[i] = key(type, r.next(8), r.next(8));
				byte[] kvc = r.next(4);
				if (i < 2 || !Arrays.equals(concat(keys[i], kvc), new byte[keys[i].length + 4])) {
					ok &= Arrays.equals(kvc, kvc(keys[i]));
				}
			}
			if (ok) {
				workKeys[index] = keys;
			}
			r.reply("00", ok ? 0 : 1);
			break;
		case 0x3A24:
			index = r.next(1)[0];
			ok = index >= 0 && index < 10 && mainKeys[index] != null;
			if (ok) {
				currentIndex = index;
			}
			r.reply("00", ok ? 0 : 1);
			break;
		case 0x1A21:
			inputPin(r);
			break;
		case 0x1A22:
			calcMac(r);
			break;
		case 0xD121:
			openReader(r);
			break;
		case 0xD122:
			readMagcard(r);
			break;
		case 0x1C01:
			manageList(r, publicKeys);
			break;
		case 0x1C02:
			manageList(r, aids);
			break;
		case 0x1C04:
			emvData(r);
			break;
		case 0x1C05:
			startEmv(r);
			break;
		case 0x1C06:
			int flag = r.next(1)[0];
			byte[] approval = parseTlvs(r.nextLL()).get("8A");
			int result = flag == 1 ? 0xFF : (approval != null && new String(approval).equals("00")) ? 1 : 4;
			r.reply("00", result);
			break;
		case 0x1C07:
			transaction = null;
			r.reply("00");
			break;
		case 0xF101:
			deviceInfo(r);
			break;
		case 0xF102:
			byte[] random = new byte[8];
			new SecureRandom().nextBytes(random);
			r.reply("00", random);
			break;
		case 0xF201:
			if (r.payload.length != 23) {
				r.reply("03");
			} else {
				codes = r.payload;
				r.reply("00");
			}
			break;
		case 0xF202:
			r.reply("00", codes);
			break;
		case 0x1D01:
			int[] beep = new int[4];
			for (int i = 0; i < 4; i++) {
				byte[] v = r.next(2);
				beep[i] = ((v[0] & 0xFF) << 8) | (v[1] & 0xFF);
			}
			lastBeep = beep;
			r.reply("00");
			break;
		case 0x1D04:
			clock = new String(r.payload);
			r.reply("00");
			break;
		case 0x1D05:
			r.reply("00", clock.getBytes());
			break;
		case 0x1D08:
			waitGeneration++;
			transaction = null;
			resetCount++;
			r.reply("00", 0);
			break;
		case 0x1D0B:
			powerAction = r.next(1)[0];
			r.reply("00");
			break;
		case 0x1D09:
			update(r);
			break;
		default:
			r.reply("01");
		}
	}

	private void inputPin(Req r) {
		int maxLen = r.next(1)[0];
		r.next(1);
		String pan = new String(r.nextLL());
		String pin = keypadPin;
		byte[][] keys = workKeys[currentIndex];
		if (keypadCancel) {
			r.reply("00", 1, 0, new byte[8]);
		} else if (pin.length() > maxLen) {
			r.reply("02");
		} else if (keys == null) {
			r.reply("04");
		} else if (pin.isEmpty()) {
			r.reply("00", 0, 0, new byte[8]);
		} else {
			// ISO 9564 format 0: PIN field XOR PAN field
			String pinField = String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFFFF";
			String digits = pan.substring(0, pan.length() - 1);
			String panField = "0000" + ("000000000000" + digits).substring(digits.length());
			byte[] block = xor(hex(pinField.substring(0, 16)), hex(panField));
			r.reply("00", 0, pin.length(), encrypt(keys[0], block));
		}
	}

	private void calcMac(Req r) {
		int alg = r.next(1)[0];
		byte[] data = r.nextLL();
		byte[][] keys = workKeys[currentIndex];
		if (keys == null) {
			r.reply("04");
			return;
		}
		byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
		byte[] mac = new byte[8];
		for (int i = 0; i < padded.length; i += 8) {
			mac = xor(mac, Arrays.copyOfRange(padded, i, i + 8));
			if (alg == 1) {
				mac = encrypt(keys[1], mac);
			}
		}
		r.reply("00", alg == 1 ? mac : encrypt(keys[1], mac));
	}

	private void openReader(Req r) {
		final int modes = r.next(1)[0];
		final long end = System.currentTimeMillis() + r.next(1)[0] * 1000L;
		final int generation = waitGeneration;
		new Thread(() -> {
			while (generation == waitGeneration) {
				int kind = ((modes & 1) != 0 && magTrack2 != null) ? 1 : ((modes & 2) != 0 && icCard != null) ? 2 : 0;
				if (kind != 0 || System.currentTimeMillis() >= end) {
					r.reply("00", kind);
					return;
				}
				pause(20);
			}
		}, "pos-card-wait").start();
	}

	private void readMagcard(Req r) {
		int tracks = r.next(1)[0];
		boolean mask = r.next(1)[0] == 1;
		String track2 = magTrack2;
		String track3 = magTrack3;
		if (track2 == null) {
			r.reply("00", 1);
			return;
		}
		int sep = track2.indexOf('=');
		String pan = track2.substring(0, sep);
		if (mask) {
			pan = pan.substring(0, 6) + "*************".substring(0, pan.length() - 10) + pan.substring(pan.length() - 4);
		}
		String t2 = (tracks & 2) != 0 ? track2 : "";
		String t3 = (tracks & 4) != 0 && track3 != null ? track3 : "";
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(0);
		p.writeBytes(ll(pan.getBytes()));
		p.writeBytes(hex(track2.substring(sep + 1, sep + 5)));
		p.writeBytes(track2.substring(sep + 5, sep + 8).getBytes());
		p.write(t2.length());
		p.write(t3.length());
		p.writeBytes(ll(t2.getBytes()));
		if (!t3.isEmpty()) {
			p.writeBytes(ll(t3.getBytes()));
		}
		r.reply("00", p.toByteArray());
	}

	private void manageList(Req r, List<byte[]> list) {
		int action = r.next(1)[0];
		byte[] key = r.nextLL();
		ByteArrayOutputStream found = new ByteArrayOutputStream();
		if (action == 1) {
			list.clear();
		} else if (action == 2) {
			list.add(key);
		} else if (action == 3) {
			list.removeIf(e -> startsWith(e, key));
		} else if (action == 4 || action == 5) {
			for (byte[] e : list) {
				if (action == 4 || startsWith(e, key)) {
					found.writeBytes(e);
				}
			}
		} else {
			r.reply("02");
			return;
		}
		r.reply("00", ll(found.toByteArray()));
	}

	private void emvData(Req r) {
		byte[] tags = r.nextLL();
		Map<String, byte[]> txn = transaction;
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		for (int pos = 0; pos < tags.length;) {
			int start = pos;
			pos = tagEnd(tags, pos);
			byte[] tag = Arrays.copyOfRange(tags, start, pos);
			byte[] value = txn == null ? null : txn.get(hexText(tag));
			if (value != null) {
				p.writeBytes(tag);
				if (value.length >= 0x80) {
					p.write(0x81);
				}
				p.write(value.length);
				p.writeBytes(value);
			}
		}
		r.reply("00", p.toByteArray());
	}

	private void startEmv(Req r) {
		Map<String, byte[]> sent = parseTlvs(r.nextLL());
		r.next(2);
		boolean forceOnline = r.next(1)[0] == 1;
		Map<String, byte[]> card = icCard;
		if (card == null) {
			r.reply("00", 2, 0);
			return;
		}
		Map<String, byte[]> txn = new LinkedHashMap<String, byte[]>(card);
		txn.putAll(sent);
		transaction = txn;
		byte[] amount = sent.get("9F02");
		long value = amount == null ? 0 : Long.parseLong(hexText(amount));
		boolean online = forceOnline || value > icOfflineLimit;
		r.reply("00", online ? 3 : 1, online ? 1 : 0);
	}

	private void deviceInfo(Req r) {
		int status = 0xFF;
		for (int i = 0; i < 10; i++) {
			if (workKeys[i] != null) {
				status = 0;
			} else if (mainKeys[i] != null && status != 0) {
				status = 1;
			}
		}
		if (status == 0xFF && kek != null) {
			status = 2;
		}
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.writeBytes(String.format("%-15s", sn).getBytes());
		p.write(status);
		p.writeBytes(ll(version.getBytes()));
		p.writeBytes(ll(customInfo.getBytes()));
		r.reply("00", p.toByteArray());
	}

	private synchronized void update(Req r) {
		int step = r.next(1)[0];
		byte[] o = r.next(4);
		int offset = (o[0] & 0xFF) | (o[1] & 0xFF) << 8 | (o[2] & 0xFF) << 16 | (o[3] & 0xFF) << 24;
		byte[] content = r.nextLL();
		String code = "00";
		byte[] checksum = new byte[20];
		if (step == 1) {
			image = new byte[0];
		} else if (step == 2) {
			if (offset == damageOffset) {
				content[0] ^= 0x55;
				damageOffset = -1;
			}
			if (offset + content.length > flashSize) {
				code = "01";
			} else {
				if (image.length < offset + content.length) {
					image = Arrays.copyOf(image, offset + content.length);
				}
				System.arraycopy(content, 0, image, offset, content.length);
			}
			checksum = sha1(content);
		} else if (step == 3) {
			checksum = sha1(image);
			code = Arrays.equals(content, checksum) ? "00" : "01";
		} else {
			r.reply("02");
			return;
		}
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(step);
		p.writeBytes(code.getBytes());
		p.writeBytes(checksum);
		r.reply("00", p.toByteArray());
	}

	/** A request's ID and payload, read field by field, and its reply. */
	private class Req {
		final byte[] cmd;
		final int id;
		final byte[] payload;
		int pos;

		Req(byte[] body, byte[] payload) {
			this.cmd = new byte[] { body[0], body[1] };
			this.id = body[2] & 0xFF;
			this.payload = payload;
		}

		byte[] next(int n) {
			byte[] b = Arrays.copyOfRange(payload, Math.min(pos, payload.length), Math.min(pos + n, payload.length));
			pos += n;
			return n > 0 && b.length == 0 ? new byte[n] : b;
		}

		byte[] nextLL() {
			byte[] len = next(2);
			return next(bcd(len[0]) * 100 + bcd(len[1]));
		}

		void reply(String status, Object... fields) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.writeBytes(cmd);
			body.write(id == 0x7F ? 1 : id + 1);
			body.writeBytes(status.getBytes());
			for (Object f : fields) {
				if (f instanceof byte[]) {
					body.writeBytes((byte[]) f);
				} else {
					body.write((Integer) f);
				}
			}
			body.write(0x03);
			int n = body.size();
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write('X');
			frame.write('N');
			frame.writeBytes(bcdLength(n));
			frame.write('/');
			frame.writeBytes(body.toByteArray());
			byte[] f = frame.toByteArray();
			byte lrc = 0;
			for (int i = 2; i < f.length; i++) {
				lrc ^= f[i];
			}
			frame.write(lrc);
			byte[] bytes = frame.toByteArray();
			int cut = Math.min(replySplit, bytes.length);
			synchronized (PosTerminal.this) {
				try {
					out.write(bytes, 0, cut);
					out.flush();
					if (cut > 0) {
						pause(300);
					}
					out.write(bytes, cut, bytes.length - cut);
					out.flush();
				} catch (IOException e) {
					// the SDK's side is gone
				}
			}
		}
	}

	private static Map<String, byte[]> parseTlvs(byte[] data) {
		Map<String, byte[]> tlvs = new LinkedHashMap<String, byte[]>();
		int pos = 0;
		while (pos < data.length) {
			int start = pos;
			pos = tagEnd(data, pos);
			String tag = hexText(Arrays.copyOfRange(data, start, pos));
			int len = data[pos++] & 0xFF;
			if (len == 0x81) {
				len = data[pos++] & 0xFF;
			}
			tlvs.put(tag, Arrays.copyOfRange(data, pos, pos + len));
			pos += len;
		}
		return tlvs;
	}

	/** A tag whose first byte ends in 1F goes on while its bytes have the high bit set. */
	private static int tagEnd(byte[] data, int pos) {
		if ((data[pos++] & 0x1F) == 0x1F) {
			while (pos < data.length && (data[pos++] & 0x80) != 0) {
			}
		}
		return pos;
	}

	private static byte[] key(int type, byte[] d1, byte[] d2) {
		return type == 1 ? d1 : concat(d1, d2);
	}

	/** DES for a single key, triple DES (d1 d2 d1) for a double one. */
	public static byte[] encrypt(byte[] key, byte[] block) {
		try {
			Cipher c;
			if (key.length == 8) {
				c = Cipher.getInstance("DES/ECB/NoPadding");
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			} else {
				c = Cipher.getInstance("DESede/ECB/NoPadding");
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"));
			}
			return c.doFinal(block);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A key's check value: the first 4 bytes of 8 zero bytes encrypted with it. */
	public static byte[] kvc(byte[] key) {
		return Arrays.copyOf(encrypt(key, new byte[8]), 4);
	}

	private static byte[] sha1(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] ll(byte[] data) {
		return concat(bcdLength(data.length), data);
	}

	private static byte[] bcdLength(int n) {
		return new byte[] { (byte) ((n / 1000) << 4 | (n / 100) % 10), (byte) (((n / 10) % 10) << 4 | n % 10) };
	}

	private static int bcd(byte b) {
		return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		return data.length >= prefix.length && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] c = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			c[i] = (byte) (a[i] ^ b[i]);
		}
		return c;
	}

	public static byte[] hex(String text) {
		byte[] b = new byte[text.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	public static String hexText(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
