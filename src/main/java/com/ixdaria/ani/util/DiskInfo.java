/*
 * Holds a disk's name, serial number and system-disk flag; ComputerInfo2.addDiskInfo builds these
 * from trimmed serials and uses equals to avoid duplicates.
 */
package com.ixdaria.ani.util;

public final class DiskInfo
{
	private String name = "";
	private String serialNumber = "";
	private boolean systemDisk = false;

	public DiskInfo(String diskName, String serialNumber, boolean systemDisk)
	{
		this.name = diskName;
		this.serialNumber = serialNumber;
		this.systemDisk = systemDisk;
	}
	
	public final String getSerialNumber()
	{
		return serialNumber;
	}
	
	public final boolean isSystemDisk()
	{
		return systemDisk;
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		if (obj == null) return false;
		else if (obj instanceof DiskInfo)
		{
			DiskInfo o = (DiskInfo) obj;
			// The name and serial number of this object must be non-null; the "" field defaults
			// are replaced by whatever the constructor receives, including null.
			return name.equals(o.name) 
					&& serialNumber.equals(o.serialNumber) 
					&& systemDisk == o.systemDisk;
		}
		else
		{
			return false;
		}
	}
	
    @Override
	public final String toString()
    {
        return new StringBuilder()
        	.append("[HardDisk Information] ")
    		.append(" Name:").append(name)
        	.append(" Serial Number:").append(serialNumber)
        	.append(" System Disk:").append(systemDisk)
        	.toString();
    }

}
