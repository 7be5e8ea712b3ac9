/*
 * Adapts a string to the JavaBeans Activation DataSource interface so that it can back a mail body
 * part; it is read-only.
 */
package com.alrero.backup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.activation.DataSource;

final class TextDataSource implements DataSource {
    private String text;
    private String name;
    private String charset;

    public TextDataSource(String text, String name, String charset) {
        this.text = text;
        this.name = name;
        this.charset = charset;
    }

    public final String getContentType() {
        return "text/html";
    }

    /**
     * Each call encodes the text afresh in the stored charset, and falls back to the platform
     * default charset if that name is unsupported.
     */
    public final InputStream getInputStream() {
        try {
            byte b[] = text.getBytes(charset);
            return new ByteArrayInputStream(b, 0, b.length);
        } catch (UnsupportedEncodingException e) {
            byte b[] = text.getBytes();
            return new ByteArrayInputStream(b, 0, b.length);
        }
    }

    public final String getName() {
        return name;
    }

    /**
     * Writing is not supported; every call throws.
     */
    public final OutputStream getOutputStream() throws IOException {
        throw new IOException("");
    }
}
