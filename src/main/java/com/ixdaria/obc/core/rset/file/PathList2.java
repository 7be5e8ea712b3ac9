package com.ixdaria.obc.core.rset.file;

import java.util.Vector;

/**
 * Plain {@link java.util.Vector} subclass.
 */
public final class PathList2
  extends Vector {
}
