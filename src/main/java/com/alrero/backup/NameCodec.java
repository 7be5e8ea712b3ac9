package com.alrero.backup;

/**
 * The name coding of PathCodec, as the explorer uses it to show encoded names.
 */
public class NameCodec extends PathCodec
{
}
