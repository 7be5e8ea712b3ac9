/*
 * Exposes a byte array as an HTTP body of type "1"; with a null array the length is 0 and writeTo
 * writes nothing, as it does for a null stream.
 */
package com.alrero.backup;

import java.io.IOException;
import java.io.OutputStream;

final class ByteArrayContent implements HttpBody {
	private byte[] data = null;

	public ByteArrayContent(HttpClient client, byte[] data) {
		this.data = data;
	}

	public final String getType() {
		return "1";
	}

	public final int getLength() {
		if (data == null)
			return 0;
		return data.length;
	}

	public final void writeTo(OutputStream os) throws IOException// 写入数据
	{
		if ((data != null) && (os != null))
			os.write(data);
	}
}
