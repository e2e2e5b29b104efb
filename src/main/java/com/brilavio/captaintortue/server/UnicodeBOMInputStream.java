/*
 * A three-byte pushback buffer lets skipBOM read ahead and return the bytes when they are not a
 * UTF-8 byte order mark. Reads and close go straight to that buffer.
 */
package com.brilavio.captaintortue.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Wraps a stream and skips a leading UTF-8 byte order mark (EF BB BF) when there is one.
 */
public class UnicodeBOMInputStream extends InputStream {

    private static final int[] UTF8_BOM = {0xEF, 0xBB, 0xBF};

    private final PushbackInputStream in;

    public UnicodeBOMInputStream(InputStream inputStream) {
        this.in = new PushbackInputStream(inputStream, UTF8_BOM.length);
    }

    /**
     * Call this before any other read, because it inspects whatever bytes come next in the stream.
     */
    public UnicodeBOMInputStream skipBOM() throws IOException {
        byte[] head = new byte[UTF8_BOM.length];
        int read = 0;
        // A single read may return fewer bytes than asked for, so the loop continues until three
        // bytes are read or the stream ends.
        while (read < head.length) {
            int n = in.read(head, read, head.length - read);
            if (n < 0)
                break;
            read += n;
        }

        // A stream shorter than three bytes is never treated as a BOM. For example, a two-byte
        // stream EF BB is pushed back unchanged.
        boolean isBom = read == UTF8_BOM.length;
        for (int i = 0; isBom && i < UTF8_BOM.length; i++) {
            isBom = (head[i] & 0xFF) == UTF8_BOM[i];
        }

        // A real BOM is dropped simply by not unreading it, and an empty stream has nothing to
        // push back.
        if (!isBom && read > 0)
            in.unread(head, 0, read);

        return this;
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
