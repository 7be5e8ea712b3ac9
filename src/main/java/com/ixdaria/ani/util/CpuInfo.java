/*
 * Holds one processor's description; equality compares all six fields, and
 * ComputerInfo2.addCpuInfo uses it to skip duplicates.
 */
package com.ixdaria.ani.util;

public final class CpuInfo
{
	private String socket;
	private String manufacturer;
	private String name;
	private String architecture;
	private long speed;
	private String description;

	//constructor
	public CpuInfo(String socket, String manufacturer, String name, String architecture, long speed, String description)
	{
		this.socket = socket;
		this.manufacturer = manufacturer;
		this.name = name;
		this.architecture = architecture;
		this.speed = speed;
		this.description = description;

	}

	//getName
	public final String getName()
	{
		return name;
	}

	//equals
	public final boolean equals(Object obj)
	{
		if (obj == null) return false;
		else if (obj instanceof CpuInfo)
		{
			CpuInfo o = (CpuInfo) obj;
			// The five String fields of this object must be non-null, since equals is called on
			// each of them in turn.
			return socket.equals(o.socket) 
					&& manufacturer.equals(o.manufacturer) 
					&& name.equals(o.name) 
					&& architecture.equals(o.architecture) 
					&& speed == o.speed 
					&& description.equals(o.description);
		}
		else
		{
			return false;
		}
	}

	//toString
	public final String toString()
	{
		// Only name has a getter; the other fields can be seen only through this text.
		return new StringBuilder()
				.append("[CPU Information]  ")
				.append(" Socket:").append(socket)
				.append(" Manufacturer:").append(manufacturer)
				.append(" Name:").append(name)
				.append(" Architecture:").append(architecture)
				.append(" Speed:").append(speed)
				.append(" Description:").append(description)
				.toString();
	}
}
