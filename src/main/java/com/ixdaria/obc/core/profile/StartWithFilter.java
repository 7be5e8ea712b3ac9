/*
 * Builds filters of type "START_WITH" on the platform Filter class. copyTyped fills an empty
 * instance from the private constructor through copyTo, and both duplicate and clone return that
 * typed copy.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.obx.cxp.cloud.Filter;
import com.ixdaria.obx.cxp.cloud.Pattern;

import java.util.ArrayList;

public final class StartWithFilter extends Filter
{
	private StartWithFilter()
	{
	}

	public StartWithFilter(String filterString, String createdBy, boolean applyToFile)
	{
		// The id is the current time in milliseconds, so two filters made in the same millisecond
		// get the same id.
		super(Long.toString(System.currentTimeMillis()), filterString, createdBy, "START_WITH", false, false, true, true, new ArrayList<Pattern>(), true);
	}

	private final StartWithFilter copyTyped()
	{
		return (StartWithFilter) copyTo(new StartWithFilter());
	}

	public final Filter duplicate()
	{
		return copyTyped();
	}

	public final Object clone()
	{
		return copyTyped();
	}
}
