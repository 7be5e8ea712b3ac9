package com.ixdaria.ani.util.nix;

/**
 * An open file of the native Unix library; holds its descriptor.
 */
public final class NixFileHandle
{
	long descriptor;

	NixFileHandle(long descriptor)
	{
		this.descriptor = descriptor;
	}
}
