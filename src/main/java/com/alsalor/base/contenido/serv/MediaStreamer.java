package com.alsalor.base.contenido.serv;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

/**
 * Streams one byte range of a file: len bytes from the current position of raf, which the caller
 * has already seeked. raf is closed once written.
 */
public class MediaStreamer implements StreamingOutput {

    private final int length;
    private final RandomAccessFile raf;

    public MediaStreamer(int length, RandomAccessFile raf) {
        this.length = length;
        this.raf = raf;
    }

    @Override
    public void write(OutputStream outputStream) throws IOException, WebApplicationException {
        byte[] buf = new byte[8192];
        try {
            int remaining = length;
            while (remaining > 0) {
                int read = raf.read(buf, 0, Math.min(buf.length, remaining));
                // The file ended before the requested range did.
                if (read == -1) {
                    break;
                }
                outputStream.write(buf, 0, read);
                remaining -= read;
            }
        } finally {
            raf.close();
        }
    }

    // Sent as Content-Length.
    public int getLength() {
        return length;
    }

}
