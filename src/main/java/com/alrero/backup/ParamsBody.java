/*
 * Adapts a FieldLengthParamList to HttpBody with type "2"; a null list gives length 0 and writes
 * nothing.
 */
package com.alrero.backup;

import java.io.IOException;
import java.io.OutputStream;

final class ParamsBody
  implements HttpBody
{
  private FieldLengthParamList params = null;

  public ParamsBody(HttpClient httpclient, FieldLengthParamList pParams) {
    params = pParams;
  }

  public final String getType() {
    return "2";
  }

  public final int getLength() {
    return params == null ? 0 : params.size();
  }

  /**
   * Writes only when both the list and the stream are non-null.
   */
  public final void writeTo(OutputStream os) throws IOException {
    if ((params != null) && (os != null)) {
      params.write(os);
    }
  }
}
