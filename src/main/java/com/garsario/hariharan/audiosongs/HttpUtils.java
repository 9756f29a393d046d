/*
 * Opens HTTP connections with timeouts and optional headers, checks a response's MIME type, and
 * streams a response body to a file in fixed-size pieces while a callback watches progress and can
 * stop the transfer.
 */
package com.garsario.hariharan.audiosongs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader.
 */
final class HttpUtils {

    /**
     * Told the size of a transfer, asked for the size of each piece, and told the bytes so far after
     * each piece; returning true from onProgress stops the transfer.
     */
    interface ProgressCallback {
        boolean onProgress(long bytesRead);

        void setTotalBytes(long totalBytes);

        int getBufferSize();
    }

    private HttpUtils() {
    }

    /**
     * Returns a connected HttpURLConnection, or null when the URI is not an HTTP one. A null
     * accept header or user agent is not sent.
     */
    static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
                                            int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        // A malformed URI throws MalformedURLException, which is an IOException; a non-HTTP scheme
        // such as file: yields a connection that is returned as null, never connected.
        URLConnection connection = new URL(uri).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
        httpURLConnection.setConnectTimeout(connectTimeoutMillis);
        httpURLConnection.setReadTimeout(readTimeoutMillis);
        if (acceptHeader != null) {
            httpURLConnection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            httpURLConnection.setRequestProperty("User-Agent", userAgent);
        }
        // The connect timeout applies here; the read timeout applies to the later reads of the
        // response.
        httpURLConnection.connect();
        return httpURLConnection;
    }

    /**
     * True when the response's content type, without its parameters, is one of the given types.
     * For example "text/html; charset=utf-8" matches "text/html".
     */
    static boolean matchesContentType(HttpURLConnection connection, Collection<String> contentTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int i = contentType.indexOf(';');
        String mimeType = (i >= 0 ? contentType.substring(0, i) : contentType).trim();
        for (String type : contentTypes) {
            if (mimeType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file, one piece of getBufferSize() bytes at a time, until
     * the end or until onProgress returns true. A status other than 2xx is an IOException.
     */
    static void download(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        try {
            int responseCode = connection.getResponseCode();
            // Integer division keeps only the status class: 206 / 100 is 2 and passes, while 404 /
            // 100 is 4 and throws.
            if (responseCode / 100 != 2) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            // An unknown length, reported as -1, is passed on as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            // The piece size is asked for once per transfer; with size 0 nothing is read and the
            // file is left empty.
            byte[] buffer = new byte[callback.getBufferSize()];
            // The file is created or truncated before the first byte arrives, so an error or a
            // stop leaves it partial.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                long bytesRead = 0;
                int count;
                while ((count = readPiece(in, buffer)) > 0) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    // bytesRead is cumulative: three full pieces of 8192 bytes report 8192, 16384
                    // and 24576.
                    if (callback.onProgress(bytesRead)) {
                        break;
                    }
                }
            }
        } finally {
            // Runs after both streams are closed, whether the transfer finished, was stopped or
            // threw.
            connection.disconnect();
        }
    }

    // Fills the buffer unless the stream ends first; returns the count read.
    private static int readPiece(InputStream in, byte[] buffer) throws IOException {
        int count = 0;
        int n;
        // Keeps reading until the buffer is full, so a piece is short only at the end: a stream
        // giving 3000 and then 5192 bytes fills one 8192-byte piece. At the end of the stream,
        // with nothing read, it returns 0, which ends the loop in download.
        while (count < buffer.length && (n = in.read(buffer, count, buffer.length - count)) != -1) {
            count += n;
        }
        return count;
    }
}
