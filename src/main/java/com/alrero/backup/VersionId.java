/*
 * Holds a version as four string parts, major, minor, build and revision, each "x" when it is not
 * given. They are parsed from the string after normalize pads it to four dot-separated parts.
 * dotted and compact rebuild the version with and without dots, and both comparisons hand the
 * dotted form to VersionInfo.
 */
package com.alrero.backup;

import com.ixdaria.ani.util.VersionInfo;

import java.util.StringTokenizer;

public final class VersionId
{
	private String major = "x", minor = "x", build = "x", revision = "x";

	public VersionId (String psVersion)
	{
		// normalize returns "" only for null, which leaves all four parts "x". Any other result
		// has at least three dots, so each indexOf below finds one.
		psVersion = normalize (psVersion);
		if (! "".equals (psVersion))
		{
			major = psVersion.substring (0, psVersion.indexOf ("."));
			psVersion = psVersion.substring (psVersion.indexOf (".") + 1);
			minor = psVersion.substring (0, psVersion.indexOf ("."));
			psVersion = psVersion.substring (psVersion.indexOf (".") + 1);
			build = psVersion.substring (0, psVersion.indexOf ("."));
			psVersion = psVersion.substring (psVersion.indexOf (".") + 1);
			// Anything after the third dot stays in revision, so "1.2.3.4.5" gives revision "4.5".
			revision = psVersion;
		}
	}
	
	public final String dotted ()
	{
		return  new StringBuffer (  )
				  .append (major).append (".")
				  .append (minor).append (".")
				  .append (build).append (".")
				  .append (revision)
				  .toString ();
	}
	
	public final String compact ()
	{
		return  new StringBuffer (  )
				  .append (major)
				  .append (minor)
				  .append (build)
				  .append (revision)
				  .toString ();
	}

	public final boolean differsFrom (VersionId pVersionId)
	{
		// A null argument gives false.
		return pVersionId != null
					 && ! VersionInfo.isVersionAtLeast (pVersionId.dotted (), dotted ());
	}

	public final boolean matches (String psVersion)
	{
		return VersionInfo.isVersionAtLeastIgnoreX (psVersion, dotted ());
	}
	
	// brings the version to at least four dot-separated parts, padding with "x"
	private static String normalize (String psVersion)
	{
		if (psVersion == null) return "";
		String psNormalized = "";
		int iCounter = 0;
		// Without dots, each of the first four characters becomes a part, so "123" gives
		// "1.2.3.x".
		if (psVersion.indexOf (".") == -1)
		{
			for (int i = 0; i < psVersion.length () && i < 4; i ++, iCounter++)
			{
				psNormalized = new StringBuffer (  )
											.append (psNormalized)
											.append (i != 0 ? "." : "")
											.append (String.valueOf (psVersion.charAt (i)))
									    .toString ();
			}

		}
		else
		{
			// StringTokenizer skips empty tokens, so "1..2" gives "1.2.x.x".
			for (StringTokenizer Tokinator = new StringTokenizer (psVersion.toLowerCase (), "."); Tokinator.hasMoreTokens (); iCounter++)
			{
				psNormalized = new StringBuffer (  )
											.append (psNormalized)
											.append (iCounter != 0 ? "." : "")
											.append (Tokinator.nextToken())
										  .toString ();
			}
		}
		for (int i = iCounter; i < 4; i++)
		{
			psNormalized = new StringBuffer (  )
										.append (psNormalized)
										.append (i != 0 ? "." : "")
										.append ("x")
									.toString ();
		}
		return psNormalized;
	}
}
