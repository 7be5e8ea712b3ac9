/*
 * Localized message keys for RPS errors, including RpsException's default message.
 */
package com.ixdaria.afc.bfs.rps;

import com.alrero.backup.LocalizedResources;

final class RpsKeys extends LocalizedResources
{
	public final static String defaultKey = nextSeq();

	RpsKeys()
	{
	}
}
