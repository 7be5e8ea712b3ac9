/*
 * Job result states. parse trims its input and matches enum names case-sensitively: " COMPLETED "
 * gives COMPLETED, while "completed", null or blank give UNKNOWN.
 */
package com.alrero.backup;

public enum JobStatus
{
	ALL,
	IN_PROGRESS,
	COMPLETED,
	COMPLETED_WITH_WARNING,
	COMPLETED_WITH_ERROR, 
	INTERRUPTED, 
	INCOMPLETE, 
	MISSED, 
	UNKNOWN;
	
	public static JobStatus parse(String name) throws CloneNotSupportedException
	{
		if (name == null || "".equals(name = name.trim()))
		{
			return UNKNOWN;
		}
		
		for (JobStatus type : values())
		{
			if (type.name().equals(name))
			{
				return type;
			}
		}			
		return UNKNOWN;
	}
}
