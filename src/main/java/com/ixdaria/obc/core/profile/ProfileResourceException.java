/*
 * Checked exception type whose class initialization calls ProjectInfo.getResource once.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.obc.core.ProjectInfo;

public final class ProfileResourceException extends Exception
{
	static {
		ProjectInfo.getResource();
	}
}
