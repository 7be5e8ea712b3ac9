/*
 * Resource bundle pairing message keys with message texts, which LfsException looks up through
 * getMessage for its default detail message.
 */
package com.ixdaria.afc.io.lfs;

import com.alrero.backup.LocalizedResources;

public final class LfsErrorMessages extends LocalizedResources {
	//LoggedFileSystem exception messages
	public static final String expUnknown = nextSeq();
	private static String expAuthFailed = nextSeq();
	private static String outOfSeqExpt = nextSeq();
	private static String invalidOptionExpt= nextSeq();
	private static String invalidTransferModeExpt = nextSeq();
	private static String expCorruptedBlock = nextSeq();
	private static String expUnknownBlock = nextSeq();
	private static String expCannotConnect = nextSeq();
	public static final String stopped = nextSeq();
	
	/**
	 * Static fields initialise in textual order, so this table must stay below the key fields;
	 * moved above them, it would hold null keys.
	 */
	private static Object[][] contents = {
		  {expUnknown, "UNKNOWN_EXPT"},
		  {expAuthFailed, "EXPT_AUTH_FAILED"},
		  {outOfSeqExpt, "OUT_OF_SEQ_EXPT"},
		  {invalidOptionExpt, "INVALID_OPTION_EXPT"},
		  {invalidTransferModeExpt, "INVALID_TRANSFER_MODE_EXPT"},
		  {expCorruptedBlock, "EXPT_CORRUPTED_BLOCK"},
		  {expUnknownBlock, "EXPT_UNKNOWN_BLOCK"},
		  {expCannotConnect, "EXPT_CANNOT_CONNECT"},
		  {stopped, "LoggedFileSystem has stopped"},
	};
	
	@Override
	public final Object [][] getContents(){
		// Returns the shared array itself, so a caller changing it alters the messages for every
		// instance.
		return contents;
	}	

	public LfsErrorMessages(){
	}
	
}
