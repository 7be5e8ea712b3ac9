package com.alrero.backup;

import java.util.Iterator;

/**
 * An iterator that keeps a cursor over a set of items.
 */
public interface Cursor2 extends Iterator {
}
