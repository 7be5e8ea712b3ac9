package com.ixdaria.ani.util;

import java.util.Vector;

/**
 * Registry keys and values listed by the native Windows library.
 */
public class WinRegistryList extends Vector
{
	private static final String[] ROOT_KEYS =
	{
		"HKEY_CLASSES_ROOT", "HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE", "HKEY_USERS", "HKEY_CURRENT_CONFIG"
	};

	/**
	 * Adds a key node for each registry root key.
	 */
	public void addKeyNodes()
	{
		for (int i = 0; i < ROOT_KEYS.length; i++)
		{
			add(new WinRegistryNode(ROOT_KEYS[i] + "\\", "KEY"));
		}
	}

	/**
	 * A registry key ("KEY", "SUB_KEY") or value ("VALUE"); paths end with a backslash.
	 */
	public static class WinRegistryNode
	{
		private String path;
		private String type;

		public WinRegistryNode(String path, String type)
		{
			this.path = path;
			this.type = type;
		}

		public final String getPath()
		{
			return path;
		}

		public final String getType()
		{
			return type;
		}
	}

	/**
	 * A string (REG_SZ) registry value.
	 */
	public static class WinRegistryStringNode extends WinRegistryNode
	{
		private String regSz;

		public WinRegistryStringNode(String path, String regSz)
		{
			super(path, "VALUE");
			this.regSz = regSz;
		}

		public final String getReg_sz()
		{
			return regSz;
		}
	}

	/**
	 * A binary (REG_BINARY) registry value.
	 */
	public static class WinRegistryByteNode extends WinRegistryNode
	{
		private byte[] data;

		public WinRegistryByteNode(String path, byte[] data)
		{
			super(path, "VALUE");
			this.data = data;
		}

		public final byte[] getData()
		{
			return data;
		}
	}
}
