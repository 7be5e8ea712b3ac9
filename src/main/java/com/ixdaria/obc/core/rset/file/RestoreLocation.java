/*
 * Base restore destination holding a name and a source type, which defaults to ORIGINAL. A factory
 * picks the subclass that matches an application name.
 */
package com.ixdaria.obc.core.rset.file;

public class RestoreLocation
{
    private FileSourceType locationType = FileSourceType.ORIGINAL;
    private String name = null;

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final FileSourceType getType() {
        return this.locationType;
    }

    /**
     * A null type is rejected with a RuntimeException, so getType never returns null. Subclasses
     * that override this method still call it.
     */
    public void setType(FileSourceType type) {
        if (type == null) throw new RuntimeException("[RestoreLocation.setType] TYPE cannot be null.");
        this.locationType = type;
    }

    public final boolean isAlternate() {
        return this.locationType == FileSourceType.ALTERNATE;
    }

    public final boolean isOriginal() {
        return this.locationType == FileSourceType.ORIGINAL;
    }

    public final boolean isRaw() {
        return this.locationType == FileSourceType.RAW;
    }

    /**
     * Names are matched exactly and case-sensitively. Each recognised name maps to one subclass,
     * and any other name, or null, gets a plain RestoreLocation.
     */
    public static RestoreLocation createForApplication(String application) {
        if (("Lotus Domino".equals(application)) || ("Lotus Notes".equals(application)))
            return new GenericRestoreLocation();
        if ("Oracle Database Server".equals(application))
            return new OracleDbRestoreOption();
        if ("VMware Virtualization".equals(application))
            return new VirtualEntitySet();
        if ("MySQL".equals(application))
            return new MySqlRestoreLocation();
        if ("Microsoft Windows Virtualization".equals(application))
            return new HyperVRestoreLocation();
        if (("Microsoft SQL Server".equals(application)) || ("Microsoft Exchange Server".equals(application)))
            return new ComponentFileMap();
        return new RestoreLocation();
    }
}
