package com.alrero.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File rules of the VMware backup and restore that need no host: the name a disk file is backed up
 * under, and the configuration file a restore uploads.
 */
public class VmwareFileRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** VMware backup (VmDiskLocator.toVmFile): extents and snapshot deltas are kept under their disk's name. */
	@Test
	public void everyFileOfADiskIsBackedUpUnderTheDiskName() {
		for (String file : new String[] { "web.vmdk", "web-flat.vmdk", "web-000001.vmdk", "web-000002-delta.vmdk", "web-s001.vmdk",
				"web-s002-000001-delta.vmdk" })
			assertEquals(file, "web.vmdk", VmDiskLocator.normalizeVmdkName(file));
		assertEquals("[ds1] web/web_1.vmdk", VmDiskLocator.normalizeVmdkName("[ds1] web/web_1-000003-delta.vmdk"));
		assertEquals("my-disk.vmdk", VmDiskLocator.normalizeVmdkName("my-disk.vmdk"));
		assertEquals("web.nvram", VmDiskLocator.normalizeVmdkName("web.nvram"));
	}

	/**
	 * VMware restore (VmwareRestoreCmd.copyFile): the .vmx sent to the host loses the ids of the
	 * old machine, its disk entries name the renamed disks, and it keeps the encoding it declares.
	 */
	@Test
	public void restoredVmxDropsTheMachineIdsAndNamesTheRenamedDisks() throws Exception {
		File vmx = tmp.newFile("web.vmx");
		Files.write(vmx.toPath(), (".encoding = \"windows-1252\"\n" + "displayName = \"B\u00fcro\"\n" + "uuid.bios = \"56 4d 01\"\n"
				+ "uuid.location = \"56 4d 02\"\n" + "vc.uuid = \"52 1a 03\"\n" + "scsi0:0.fileName = \"B\u00fcro.vmdk\"\n"
				+ "scsi0:1.fileName = \"B\u00fcro_1.vmdk\"\n" + "nvram = \"B\u00fcro.nvram\"\n").getBytes("windows-1252"));
		File out = new File(vmx.getPath() + ".bak");

		VmConfig config = new VmConfig(null, (short) 0, 0, 0, "web", null);
		assertFalse(config.filterFile(vmx.getPath(), out.getPath(), true, true, new ArrayList<String>(Arrays.asList("B\u00fcro.vmdk", "B\u00fcro_1.vmdk")),
				new ArrayList<String>(Arrays.asList("Web2.vmdk", "Web2_1.vmdk"))));

		assertEquals(".encoding = \"windows-1252\"\n" + "displayName = \"B\u00fcro\"\n" + "scsi0:0.fileName = \"Web2.vmdk\"\n"
				+ "scsi0:1.fileName = \"Web2_1.vmdk\"\n" + "nvram = \"B\u00fcro.nvram\"\n",
				new String(Files.readAllBytes(out.toPath()), "windows-1252"));
	}

	/**
	 * VMware restore (RestoreNode): a folder that follows a deeper one is restored under its own
	 * parent folder, also where the level between them has no folder of its own in the backup.
	 */
	@Test
	public void aFolderAfterASkippedLevelIsRestoredUnderItsParent() {
		VmFileGroup dc = new VmFileGroup(null, "", "dc"), web = new VmFileGroup(null, "", "dc/vm/web"), host = new VmFileGroup(null, "", "dc/host");
		RestoreNode root = new RestoreNode(null);
		root.setGroups(new ArrayList<VmFileGroup>(Arrays.asList(dc, web, host)));
		assertEquals(1, root.getChildren().length);
		RestoreNode[] underDc = root.getChildren()[0].getChildren();
		assertEquals(2, underDc.length);
		assertSame(host.getEntries(), underDc[1].getFiles());
	}
}
