package com.alrero.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The image chain of the ShadowProtect volume backup, as BackupTask runs it for drive "C:" with the
 * image C.spf in the set's folder: prepare() keeps or deletes the volume files found there and
 * buildCommand() hands the kept chain (full, differential, increments in that order) to sbrun with
 * the name of the file to write.
 */
public class ShadowProtectVolumeSetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;

	/** The sbset file names and the -wd file of the command, relative to the image folder. */
	private String[] run(String type, String... existing) throws Exception {
		dir = tmp.newFolder();
		for (String name : existing)
			new File(dir, name).createNewFile();
		com.ixdaria.obx.cxp.cloud.BackupSet base = new com.ixdaria.obx.cxp.cloud.BackupSet();
		base.setType("ShadowProtect Bare Metal");
		base.setShadowProtectInstallLocation("SP");
		ShadowProtectVolumeSet set = new ShadowProtectVolumeSet(com.ixdaria.obc.core.profile.BackupSet.getInstance(null, base), type,
				"C:", dir, new File(dir, "C.spf"), new BackupSetEvent(), null, -1);
		set.prepare();
		set.buildCommand();
		String[] cmd = set.getCommand();
		int from = Arrays.asList(cmd).indexOf("sbset") + 1;
		int to = from == 0 ? 0 : Arrays.asList(cmd).subList(from, cmd.length).indexOf(":") + from;
		String[] out = new String[to - from + 1];
		for (int i = from; i < to; i++)
			out[i - from] = new File(cmd[i]).getName();
		out[out.length - 1] = new File(cmd[Arrays.asList(cmd).indexOf("-wd") + 1]).getName();
		return out;
	}

	private String[] left() {
		String[] names = dir.list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void incrementalContinuesTheChainAndRestartsAtAGap() throws Exception {
		assertArrayEquals(new String[] { "C_Vol-b001.spf", "C_Vol-b001-d001-i000.spi", "C_Vol-b001-d001-i001.spi", "C_Vol-b001-d001-i002.spi",
				"C_Vol-b001-d001-i003.spi" },
				run("LOG", "C_Vol-b001-d001-i002.spi", "C_Vol-b001.spf", "C_Vol-b001-d001-i001.spi", "C_Vol-b001-d001-i000.spi"));

		// i002 is missing: i003 is deleted and the next increment is i002
		assertArrayEquals(new String[] { "C_Vol-b001.spf", "C_Vol-b001-d001-i000.spi", "C_Vol-b001-d001-i001.spi", "C_Vol-b001-d001-i002.spi" },
				run("LOG", "C_Vol-b001.spf", "C_Vol-b001-d001-i000.spi", "C_Vol-b001-d001-i001.spi", "C_Vol-b001-d001-i003.spi"));
		assertArrayEquals(new String[] { "C_Vol-b001-d001-i000.spi", "C_Vol-b001-d001-i001.spi", "C_Vol-b001.spf" }, left());
	}

	@Test
	public void aChainThatCannotGrowOrLacksItsFullImageStartsAgainWithAFull() throws Exception {
		// the increment counter is at its limit
		assertArrayEquals(new String[] { "C_Vol-b001.spf" }, run("LOG", "C_Vol-b001.spf", "C_Vol-b001-d001-i000.spi", "C_Vol-b001-d001-i999.spi"));
		assertEquals(0, left().length);
		// no full image to build on
		assertArrayEquals(new String[] { "C_Vol-b001.spf" }, run("DIFFERENTIAL", "C_Vol-b001-d001-i000.spi"));
		assertEquals(0, left().length);
		// a differential replaces the old one and its increments, the full image stays
		assertArrayEquals(new String[] { "C_Vol-b001.spf", "C_Vol-b001-d001-i000.spi" },
				run("DIFFERENTIAL", "C_Vol-b001.spf", "C_Vol-b001-d001-i000.spi", "C_Vol-b001-d001-i001.spi"));
		assertArrayEquals(new String[] { "C_Vol-b001.spf" }, left());
	}

	@Test
	public void anIncrementalLackingItsFullImageAndDifferentialIndexStartsWithAFull() throws Exception {
		assertArrayEquals(new String[] { "C_Vol-b001.spf" }, run("LOG", "C_Vol-b001-d001-i001.spi"));
		assertEquals(0, left().length);
	}
}
