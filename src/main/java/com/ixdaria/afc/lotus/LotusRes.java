/*
 * Localized resources for Lotus messages. The static initializer takes four sequence values from
 * the inherited nextSeq counter after discarding two.
 */
package com.ixdaria.afc.lotus;

import com.alrero.backup.LocalizedResources;

import java.util.Locale;

public class LotusRes extends LocalizedResources
{
	public static final String SEGMENTS_SEQ;
	
	public static final String MESSAGES_SEQ;
	
	public static final String LOGS_SEQ;
	
	public static final String PARAMETERS_SEQ;
	
	static
	{
		// The first two sequence values are skipped.
		nextSeq();
		nextSeq();
		// The constants get their values from call order, so reordering these lines changes them.
		SEGMENTS_SEQ = nextSeq();
		MESSAGES_SEQ = nextSeq();
		LOGS_SEQ = nextSeq();
		PARAMETERS_SEQ = nextSeq();
	}
	
	public LotusRes()
	{
	}
	
	public LotusRes(Locale l)
	{
		super(l);
	}
}
