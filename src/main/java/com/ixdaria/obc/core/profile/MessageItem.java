/*
 * Pairs a key with a message key and an enabled flag. getMessage resolves the message key through
 * the resource held by ProjectInfo, and toString returns that resolved text.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

public final class MessageItem
{
	private String key = null;
	private String messageKey = null;
	private boolean enabled = true;

	public MessageItem(String key, String messageKey, boolean enabled)
	{
		this.key = key;
		this.messageKey = messageKey;
		this.enabled = enabled;
	}

	public final String getKey()
	{
		return this.key;
	}

	/**
	 * With no resource available, or a null messageKey, the raw messageKey is returned, so the
	 * result can be null.
	 */
	public final String getMessage()
	{
		String message = null;
		ObcRes res = ProjectInfo.getResource();
		if (res != null)
		{
			if (messageKey != null)
			{
				message = res.getMessage(messageKey);
			}
			else
			{
				message = messageKey;
			}
		}
		else
		{
			message = messageKey;
		}
		return message;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Two items are equal only when key, message key and enabled flag all match.
	 */
	public final boolean equals(Object object)
	{
		if (!(object instanceof MessageItem))
		{
			return false;
		}
		MessageItem item = (MessageItem) object;
		if (StringUtil.isEqual(this.key, item.key) && StringUtil.isEqual(this.messageKey, item.messageKey) && (this.enabled == item.enabled))
		{
			return true;
		}
		return false;
	}

	public final String toString()
	{
		return getMessage();
	}
}
