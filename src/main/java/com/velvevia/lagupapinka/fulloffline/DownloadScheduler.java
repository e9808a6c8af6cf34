package com.velvevia.lagupapinka.fulloffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URI over HTTP(S) into a file, reporting progress to a DownloadCallback.
 *
 * The body is written to the destination path + ".tmp" and renamed to the destination once it
 * is complete, so a stopped or failed download leaves no file at the destination.
 */
final class DownloadScheduler {

    /**
     * Receives the size and progress of a download, and can stop it.
     */
    interface DownloadCallback {
        /** How many bytes are copied between two progress reports. */
        int getBufferSize();

        /** The content length, or -1 when the server does not tell it. */
        void setTotalBytes(long totalBytes);

        /** Called after each chunk with the bytes so far; returning true stops the download. */
        boolean reportProgress(long progressBytes);
    }

    private DownloadScheduler() {
    }

    /**
     * Returns normally both when complete and when the callback stops it. Throws on a non-2xx
     * status, an unacceptable type, a read or write failure, or a failed rename.
     */
    static void schedule(String fromUri, File destinationFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadCallback callback)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Any status outside 200–299, including an unfollowed 3xx, fails before any file is
            // touched.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage()
                        + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off: "audio/mpeg; charset=x" is checked as "audio/mpeg". The
                // match is case-sensitive.
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // getContentLength() is an int: -1 when the length is unknown, and also -1 when it
            // exceeds Integer.MAX_VALUE.
            callback.setTotalBytes(connection.getContentLength());

            File tempFile = new File(destinationFile.getPath() + ".tmp");
            boolean stopped = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                // The buffer size sets the report interval: with 65536, a 6 MiB body (6291456
                // bytes) gives 96 reports.
                byte[] buffer = new byte[callback.getBufferSize()];
                long progressBytes = 0;
                int length;
                // readChunk gives 0 only at end of stream. A stop takes effect after the current
                // chunk, before the next read.
                while (!stopped && (length = readChunk(in, buffer)) > 0) {
                    out.write(buffer, 0, length);
                    progressBytes += length;
                    stopped = callback.reportProgress(progressBytes);
                }
            } catch (IOException e) {
                // The partial temp file is removed and the error passed on; the destination stays
                // as it was.
                tempFile.delete();
                throw e;
            }
            if (stopped) {
                tempFile.delete();
                return;
            }
            // A failed rename leaves the destination as it was and removes the temp file.
            if (!tempFile.renameTo(destinationFile)) {
                tempFile.delete();
                throw new IOException("Unable to rename " + tempFile + " to " + destinationFile);
            }
        } finally {
            // Runs on every path, including the early status and content-type errors.
            connection.disconnect();
        }
    }

    /**
     * Reads until the buffer is full or the stream ends; returns the number of bytes read.
     */
    private static int readChunk(InputStream in, byte[] buffer) throws IOException {
        int length = 0;
        int read;
        // read() may return fewer bytes than asked, so this loops; a short final chunk comes back
        // at end of stream.
        while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) != -1) {
            length += read;
        }
        return length;
    }
}
