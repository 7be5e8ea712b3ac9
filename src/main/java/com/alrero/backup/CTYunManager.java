package com.alrero.backup;

import com.ixdaria.afc.cloud.CTYunAccessInfo;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.RestCloudManager;
import com.ixdaria.afc.io.BandwidthThrottle;
import com.ixdaria.afc.util.ConcurrencyManager;

import java.io.File;

/**
 * CTYun object storage, reached over its S3-compatible REST interface and signed in with
 * ctyun credentials.
 */
public final class CTYunManager extends RestCloudManager
{
	public CTYunManager(CTYunAccessInfo accessInfo, File workDir, ConcurrencyManager cMgr, CloudEventSource eventSource, BandwidthThrottle throttle)
	{
		super(accessInfo, workDir, cMgr, eventSource, throttle);
	}

	@Override
	public String loginWithKeys(String accessKeyID, String secretAccessKey)
	{
		return login(new CtyunCredentials(accessKeyID, secretAccessKey));
	}
}
