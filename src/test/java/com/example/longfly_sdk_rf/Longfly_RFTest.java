/*
 * Drives Longfly_RF against a python3 script that acts as the reader, and checks the codes the
 * class returns for a good read, a missing card, a wrong key and a closed device, along with its
 * node lookup and its reply checksum. Each card test starts its own reader process, and the @After
 * step closes the device and kills that process.
 */
package com.example.longfly_sdk_rf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Longfly_RFTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Longfly_RF rf = new Longfly_RF(RuntimeEnvironment.getApplication());
	private final byte[] key = {-1, -1, -1, -1, -1, -1};
	private final byte[] card = new byte[128];
	private Process reader;

	/** Starts the reader stand-in, with a card of two sectors when withCard, and points TTY_DEV[0] at it. */
	private void startReader(boolean withCard) throws Exception {
		List<String> command = new ArrayList<>(List.of("python3", "stubs/longfly_reader.py"));
		if (withCard) {
			for (int i = 0; i < card.length; i++)
				card[i] = (byte) (i * 7);
			File file = folder.newFile();
			Files.write(file.toPath(), card);
			command.add(file.getPath());
		}
		reader = new ProcessBuilder(command).start();
		// The reader prints the node it serves as its first line, and that path replaces
		// TTY_DEV[0] before any OpenDev.
		rf.TTY_DEV[0] = new BufferedReader(new InputStreamReader(reader.getInputStream())).readLine();
	}

	@After
	public void stopReader() {
		rf.CloseDev();
		if (reader != null)
			reader.destroy();
	}

	@Test
	public void readsBlocksOfACard() throws Exception {
		startReader(true);
		byte[] block = new byte[16];
		assertEquals(0, rf.OpenDev());
		assertEquals(0, rf.OpenDev());
		assertEquals(0, rf.SerchCard());
		assertEquals(0, rf.LoadPSW(0, 1, key));
		assertEquals(0, rf.ReadBlock(0, 1, block));
		assertArrayEquals(Arrays.copyOfRange(card, 16, 32), block);
		assertEquals(0, rf.ReadBlock(1, 2, block));
		// Each sector here spans four 16-byte blocks, so sector 1 block 2 starts at 1*64 + 2*16 =
		// 96.
		assertArrayEquals(Arrays.copyOfRange(card, 96, 112), block);
		assertEquals(1, rf.CloseDev());
		// After CloseDev, every card call returns -3.
		assertEquals(-3, rf.SerchCard());
		assertEquals(-3, rf.LoadPSW(0, 1, key));
		assertEquals(-3, rf.ReadBlock(0, 1, block));
	}

	@Test
	public void givesTheReadersCodeWithNoCard() throws Exception {
		startReader(false);
		assertEquals(0, rf.OpenDev());
		assertEquals(1, rf.SerchCard());
		assertEquals(1, rf.ReadBlock(0, 1, new byte[16]));
	}

	@Test
	public void stopsAtAWrongKey() throws Exception {
		startReader(true);
		assertEquals(0, rf.OpenDev());
		assertEquals(0, rf.LoadPSW(0, 1, new byte[6]));
		// LoadPSW returns 0 even with a key that does not match; the mismatch shows up only at
		// ReadBlock, as code 12.
		assertEquals(12, rf.ReadBlock(0, 1, new byte[16]));
	}

	@Test
	public void findsNoReaderOrTheFirstNodePresent() throws Exception {
		for (int i = 0; i < rf.TTY_DEV.length; i++)
			rf.TTY_DEV[i] = new File(folder.getRoot(), "ttyACM" + i).getPath();
		// fileIsExists gives -1 when no TTY_DEV node exists and otherwise the index of the first
		// one present, which is 2 below.
		assertEquals(-1, rf.fileIsExists());
		assertEquals(-1, rf.OpenDev());
		new File(rf.TTY_DEV[2]).createNewFile();
		assertEquals(2, rf.fileIsExists());
	}

	@Test
	public void checksTheSumOfAReply() {
		// 0x4F+0x4B+0x91+0x05+0xF0 = 0x0220: the high byte first, each byte added unsigned
		byte[] reply = {0x4F, 0x4B, (byte) 0x91, 0x05, (byte) 0xF0, 0x02, 0x20};
		assertEquals(0, rf.ResultChecksum(reply, 7));
		reply[4] = 0x01;
		assertEquals(-1, rf.ResultChecksum(reply, 7));
		assertEquals(-1, rf.ResultChecksum(reply, 2));
	}
}
