/*
 * Wraps the multipart body's output in a counting stream, so an upload can report how many bytes
 * of the body have been sent.
 */
package com.norrodor.adverdriver.datalayer.http;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Multipart entity that reports upload progress: while the body is written, the listener gets
 * the total number of bytes written so far.
 */
public class AndroidMultiPartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public AndroidMultiPartEntity(ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // Each writeTo gets a fresh counter, so a body written twice reports from zero again.
        super.writeTo(new CountingOutputStream(out, listener));
    }

    public interface ProgressListener {
        void transferred(long num);
    }

    private static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred = 0;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        /**
         * FilterOutputStream's own array write sends byte by byte through write(int); forwarding
         * the whole slice keeps it to one call and one report per chunk.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            progress(len);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            progress(1);
        }

        /**
         * Reports a running total, not the chunk size: chunks of 4096 and 100 bytes give 4096,
         * then 4196. The listener runs on the writing thread.
         */
        private void progress(long count) {
            transferred += count;
            if (listener != null) {
                listener.transferred(transferred);
            }
        }
    }
}
