/*
 * Drives firmware updates from a 3500-byte file of seeded random bytes into the PosTerminal, which
 * rebuilds an image from the blocks it receives. The progress offsets 0, 1000, 2000 and 3000 show
 * 1000-byte blocks. Proc records the error code and offsets the SDK reports and can ask to cancel.
 * The failure tests check that the returned offset is the first block not stored, where
 * UpdatePosEx can resume.
 */
package com.renlario.minipos.pub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlario.minipos.pub.BluetoothCommEnum.UPDATEERRORCODE;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateTest extends PosTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private byte[] firmware;
	private String path;

	/** Records what the SDK tells the app, and cancels when asked for the block at cancelAt. */
	private static class Proc implements IUpdatePosProc {
		/**
		 * Null until the SDK reports an error.
		 */
		UPDATEERRORCODE error;
		final List<Integer> progress = new ArrayList<Integer>();
		int cancelAt = -1;

		public void SetErrorCode(UPDATEERRORCODE errorCode) {
			error = errorCode;
		}

		public boolean Cancel() {
			// Counts progress calls. With cancelAt 2 it answers true once offsets 0 and 1000 have
			// been reported; the default -1 matches no list size, so it does not cancel.
			return progress.size() == cancelAt;
		}

		public void UpdateProcess(int offset, int fileLength) {
			progress.add(offset);
		}
	}

	@Before
	public void firmwareFile() throws Exception {
		connect();
		firmware = new byte[3500];
		// Seed 7 gives the same 3500 bytes on every run.
		new Random(7).nextBytes(firmware);
		File file = folder.newFile("pos.bin");
		Files.write(file.toPath(), firmware);
		path = file.getPath();
	}

	@Test
	public void updatePosSendsWholeFile() {
		Proc proc = new Proc();
		UpdatePosResult r = BluetoothControler.UpdatePos(context, path, proc);
		assertTrue(r.bUpdateSucc);
		// 3500 is the whole file; with blocks at 0, 1000, 2000 and 3000, the last block carries
		// 500 bytes.
		assertEquals(3500, r.offset);
		assertArrayEquals(firmware, pos.image());
		assertEquals(List.of(0, 1000, 2000, 3000), proc.progress);
	}

	@Test
	public void cancelThenResumeFromReturnedOffset() {
		Proc proc = new Proc();
		proc.cancelAt = 2;
		UpdatePosResult stopped = BluetoothControler.UpdatePos(context, path, proc);
		assertEquals(UPDATEERRORCODE.CANCEL, proc.error);
		assertFalse(stopped.bUpdateSucc);
		// The blocks at 0 and 1000 were sent, so the returned 2000 is where UpdatePosEx picks up
		// below. Only 2000 and 3000 are reported again.
		assertEquals(2000, stopped.offset);
		Proc resume = new Proc();
		UpdatePosResult done = BluetoothControler.UpdatePosEx(context, path, resume, stopped.offset, 60);
		assertTrue(done.bUpdateSucc);
		assertEquals(List.of(2000, 3000), resume.progress);
		assertArrayEquals(firmware, pos.image());
	}

	@Test
	public void damagedBlockStopsAtFirstUnconfirmedBlock() {
		// The terminal flips the first byte of the block at 1000 (XOR 0x55) once. It then returns
		// the SHA-1 of what it got, which no longer matches the block sent.
		pos.damageBlockAt(1000);
		Proc proc = new Proc();
		UpdatePosResult r = BluetoothControler.UpdatePos(context, path, proc);
		assertFalse(r.bUpdateSucc);
		assertEquals(1000, r.offset);
		assertEquals(UPDATEERRORCODE.OTHERERROR, proc.error);
	}

	@Test
	public void refusedBlockStopsAtThatBlock() throws Exception {
		// The block at 2000 would end at 3000, past 2500, so the terminal answers code "01" for
		// it. The blocks at 0 and 1000 are still stored.
		pos.limitFlash(2500);
		Proc proc = new Proc();
		UpdatePosResult[] r = new UpdatePosResult[1];
		// Runs on a thread with a 10 s join, so that a hang fails the assertions instead of
		// blocking the suite.
		Thread update = new Thread(() -> r[0] = BluetoothControler.UpdatePos(context, path, proc));
		update.start();
		update.join(10000);
		assertFalse(update.isAlive());
		assertFalse(r[0].bUpdateSucc);
		assertEquals(2000, r[0].offset);
		assertEquals(UPDATEERRORCODE.OTHERERROR, proc.error);
	}

	@Test
	public void missingFileSendsNothing() {
		// A first full update fills the image, so that the last check can tell whether anything
		// later arrived.
		assertTrue(BluetoothControler.UpdatePos(context, path, new Proc()).bUpdateSucc);
		Proc proc = new Proc();
		UpdatePosResult r = BluetoothControler.UpdatePos(context, path + ".missing", proc);
		assertFalse(r.bUpdateSucc);
		assertEquals(UPDATEERRORCODE.OTHERERROR, proc.error);
		// The image is unchanged; even a start step (step 1) would have emptied it.
		assertArrayEquals(firmware, pos.image());
	}
}
