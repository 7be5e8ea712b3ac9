package com.ixdaria.afc.microsoft;

import com.alrero.backup.NamePair;

/**
 * Names of the MS Exchange versions, keyed by the version string the registry gives ("6.5", "8",
 * "14", "15": the major version, with the minor one for 6).
 */
public interface MSExchangeConstants
{
	public NamePair[] exchangeVersions =
	{
		new NamePair("6.0", "Microsoft Exchange Server 2000"),
		new NamePair("6.5", "Microsoft Exchange Server 2003"),
		new NamePair("8", "Microsoft Exchange Server 2007"),
		new NamePair("14", "Microsoft Exchange Server 2010"),
		new NamePair("15", "Microsoft Exchange Server 2013"),
	};
}
