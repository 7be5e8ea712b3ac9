/*
 * Carries an output path and a byte count, whose meaning TarExtractor sets per event: entry size
 * at file start, bytes written so far on progress, and 0 at file end.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.FiredEvent;

public final class TarEventObject extends FiredEvent {

	private String m_sExtractPath;
	private long m_lExtractSize;


	public TarEventObject(EventSource source, String argsExtractPath, long arglExtractSize)
	{
		super(source, null);
		m_sExtractPath = argsExtractPath;
		m_lExtractSize = arglExtractSize;
	}


	public final String getExtractPath()
	{
		return m_sExtractPath;
	}


	public final long getExtractSize()
	{
		return m_lExtractSize;
	}


	@Override
	public final String toString()
	{
		final StringBuilder oSB = new StringBuilder();
		oSB.append("[TarEventModelObject] sExtractPath=").append(m_sExtractPath);
		oSB.append(" lExtractSize=").append(m_lExtractSize);
		return oSB.toString();
	}

}
