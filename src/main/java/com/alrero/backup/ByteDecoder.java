package com.alrero.backup;

import com.ixdaria.ani.util.NativeUtil;

/**
 * Base64 decoding of the file information strings, through NativeUtil.
 */
public final class ByteDecoder extends NativeUtil
{
}
