/*
 * Declares nothing of its own; all behaviour comes from NativeUtil.
 */
package com.alrero.backup;

import com.ixdaria.ani.util.NativeUtil;

public final class LineCommandUtil extends NativeUtil {
}
