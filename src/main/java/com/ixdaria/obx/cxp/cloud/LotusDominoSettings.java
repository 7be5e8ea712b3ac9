/*
 * Lotus Domino variant of the Notes settings, with its own namespace and no extra fields, so
 * storage and equality come from LotusNotesSettings. Every copy entry point, including the
 * inherited copyNotesSettingsTo, is routed to copyDominoTo, so copies stay Domino objects.
 */
package com.ixdaria.obx.cxp.cloud;

public class LotusDominoSettings extends LotusNotesSettings
{
	public LotusDominoSettings()
	{
		this("", "");
	}

	public LotusDominoSettings(final String version, final String notesIniPath)
	{
		super("com.ixdaria.obx.cxp.cloud.LotusDominoSettings");
		setVersion(version);
		setNotesIniPath(notesIniPath);
	}

	public boolean equals(final Object o)
	{
		if (!super.equals(o))
			return false;

		// After the parent's field comparison, this rejects objects that are not Domino settings.
		if (!(o instanceof LotusDominoSettings))
			return false;

		// At present nothing else to compare

		return true;
	}

	public String toString()
	{
		return (new StringBuffer("IBM Lotus Domino Settings: "))
			.append("Version = ").append(version)
			.append(", Path to notes.ini = ").append(getNotesIniPath())
			.toString();
	}

	public final LotusDominoSettings copyNewDomino()
	{
		return copyDominoTo(new LotusDominoSettings());
	}

	private LotusDominoSettings copyDominoTo(final AbstractApplicationSettings obj)
	{
		if (obj == null)
			return copyNewDomino();
		if (!(obj instanceof LotusDominoSettings))
			throw new RuntimeException("Incompatible type for cloning, LotusDominoSettings object is required.");

		LotusDominoSettings lds = (LotusDominoSettings)obj;
		// Calls the parent's copyNotesSettingsTo directly, because the override here routes back
		// to copyDominoTo and would recurse without end.
		super.copyNotesSettingsTo(lds);
		return lds;
	}

	public final LotusNotesSettings copyNotesSettingsTo(final AbstractApplicationSettings obj)
	{
		return copyDominoTo(obj);
	}

	public final LotusNotesSettings copyNew()
	{
		return copyNewDomino();
	}

	public final AbstractApplicationSettings copyTo(final AbstractApplicationSettings obj)
	{
		return copyDominoTo(obj);
	}

	public final AbstractApplicationSettings createDefault()
	{
		return copyNewDomino();
	}

	public Object clone()
	{
		return copyNewDomino();
	}
}
