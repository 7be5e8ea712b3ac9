/*
 * Request body contract: a type string, a length, and writing itself to a stream.
 */
package com.alrero.backup;

import java.io.IOException;
import java.io.OutputStream;

abstract interface HttpBody
{
  abstract String getType();

  abstract int getLength();

  abstract void writeTo(OutputStream os)
    throws IOException;
}
