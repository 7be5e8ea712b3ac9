package com.alrero.backup;

/**
 * The quota a licence grants for one module (see LicModuleConstant.Module).
 */
public final class ModuleQuota
{
	private final long moduleId;
	private final long quota;

	public ModuleQuota(long moduleId, long quota)
	{
		this.moduleId = moduleId;
		this.quota = quota;
	}

	public final long getModuleId()
	{
		return moduleId;
	}

	public final long getQuota()
	{
		return quota;
	}
}
