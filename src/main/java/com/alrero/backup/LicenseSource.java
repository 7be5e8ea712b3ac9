package com.alrero.backup;

/**
 * The request a licence XML is written for: its action, type and reason, the machine it comes
 * from, the client type, and the record of the client's usage.
 */
public final class LicenseSource
{
	private final String action;
	private final String type;
	private final String reason;
	private final String machineId;
	private final String clientType;
	private final LicenseRecord record;

	public LicenseSource(String action, String type, String reason, String machineId, String clientType, LicenseRecord record)
	{
		this.action = action;
		this.type = type;
		this.reason = reason;
		this.machineId = machineId;
		this.clientType = clientType;
		this.record = record;
	}

	public final String getAction()
	{
		return action;
	}

	public final String getType()
	{
		return type;
	}

	public final String getReason()
	{
		return reason;
	}

	public final String getMachineId()
	{
		return machineId;
	}

	public final String getClientType()
	{
		return clientType;
	}

	public final LicenseRecord getRecord()
	{
		return record;
	}
}
