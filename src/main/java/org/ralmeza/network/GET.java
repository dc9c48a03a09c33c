/*
 * Performs an HTTP(S) GET request. open() appends the StringBody parameters to the URL as a query
 * string and opens the connection. It starts a watchdog thread, then streams the response either
 * into memory or into targetFile, reporting progress and the outcome to the listener. The shared
 * conn field acts as both a busy flag and the watchdog's stop signal. open() refuses to run while
 * conn is non-null, and the success, non-200 and exception paths all set it back to null.
 */
package org.ralmeza.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.ralmeza.network.parameters.Body;
import org.ralmeza.network.parameters.StringBody;

/**
 * HTTP(S) GET communication
 */
public class GET extends URLNetwork {

    public GET(String urlString) {
        super(urlString);
    }

    public GET(URL url) {
        super(url);
    }

    /**
     * Only StringBody values are accepted because open() sends parameters in the query string
     * built by createStringAttr(); any other Body throws at once instead of being stored.
     */
    @Override
    public void addParameter(final String fieldName, final Body body) {
        if (body instanceof StringBody) {
            super.addParameter(fieldName, body);
        } else {
            throw new RuntimeException("GET can use StringBody only.");
        }
    }

    @Override
    public void open() {

        // conn doubles as an in-use flag: a second call while a request is still running reaches
        // the else branch and throws.
        if (conn == null) {

            try {

                final URL urlWithParameters = new URL(String.format("%s?%s", url.toString(), createStringAttr()));

                // Socket timeouts get 1500 ms of slack over timeout, and the watchdog subtracts it
                // back: with timeout 3000 both socket timeouts are 4500 ms, while the watchdog
                // gives up after 15 polls of 200 ms, about 3000 ms.
                final int readTimeout = timeout + 1500;

                conn = urlWithParameters.openConnection();

                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.setUseCaches(false);
                conn.setReadTimeout(readTimeout);
                conn.setConnectTimeout(readTimeout);

                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36");

                if (authorization != null) {
                    conn.setRequestProperty("Authorization", authorization);
                }

                final String protocol = getProtocol();

                final boolean isHttps = protocol.equalsIgnoreCase("https"), isHttp = protocol.equalsIgnoreCase("http"), isHttpOrHttps = isHttps || isHttp;

                // Method and redirect settings exist only on HttpURLConnection, so other protocols
                // skip them and also skip the response-code check and disconnect below.
                if (isHttpOrHttps) {
                    ((HttpURLConnection) conn).setRequestMethod("GET");

                    ((HttpURLConnection) conn).setInstanceFollowRedirects(true);
                }

                // Watchdog: drops this connection if it is still open after the timeout
                final URLConnection watched = conn;
                new Thread() {
                    public void run() {
                        try {
                            // polls is timeout / 200 rounded down; a timeout under 200 ms gives
                            // zero polls, so a still-current connection is dropped at once.
                            final int polls = (watched.getReadTimeout() - 1500) / 200;

                            // The loop ends early once open() or a failure path sets conn back to
                            // null or to a new connection, so a finished transfer stops the watchdog.
                            for (int i = 0; i < polls && conn == watched; i++) {
                                Thread.sleep(200);
                            }

                            // Still being the current connection after all polls means the
                            // transfer has not ended. The finally disconnects and clears conn even
                            // if closing the stream throws, and any exception in this thread is
                            // discarded.
                            if (conn == watched) {
                                if (listener != null) {
                                    listener.onRunningFailed("Timeout", attemptDisconnecting);
                                }
                                try {
                                    watched.getInputStream().close();
                                } finally {
                                    if (isHttpOrHttps) {
                                        ((HttpURLConnection) watched).disconnect();
                                    }
                                    conn = null;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }.start();

                // This length is passed as the total on every progress callback below.
                final long totalBodySize = getHeaderFieldLong("content-length");

                if (isHttpOrHttps) {
                    // Get the response
                    final int responseCode = ((HttpURLConnection) conn).getResponseCode();

                    // Any status other than 200, including other 2xx codes, counts as failure. The
                    // listener is told, the error stream is closed, and conn is cleared so the
                    // watchdog stops and open() can run again.
                    if (responseCode != 200) {

                        if (listener != null) {
                            listener.onRunningFailed(String.format("Response Code = %d", responseCode), attemptDisconnecting);
                        }

                        final InputStream errorStream = ((HttpURLConnection) conn).getErrorStream();
                        if (errorStream != null) {
                            errorStream.close();
                        }
                        ((HttpURLConnection) conn).disconnect();
                        conn = null;
                        return;
                    }
                }

                final BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                // With no targetFile the body is buffered in memory and later returned as a byte
                // array; otherwise it is written to the file and the File itself becomes the
                // result.
                final OutputStream os = (targetFile == null ? new ByteArrayOutputStream() : new FileOutputStream(targetFile));
                final BufferedOutputStream bos = new BufferedOutputStream(os);
                long nowReadSize = 0;
                final byte[] bytes = new byte[4096];

                int byteRead;

                try {
                    // Progress is reported after each chunk of up to 4096 bytes, carrying the
                    // running byte count.
                    while ((byteRead = bis.read(bytes)) >= 0) {
                        nowReadSize += byteRead;
                        bos.write(bytes, 0, byteRead);

                        if (listener != null) {
                            listener.onRunningStateChanged(nowReadSize, totalBodySize);
                        }
                    }
                } finally {
                    // Closing bos flushes its buffered tail into os, which has to happen before
                    // toByteArray() below reads it.
                    bis.close();
                    bos.close();
                }
                if (isHttpOrHttps) {
                    ((HttpURLConnection) conn).disconnect();
                }

                result = targetFile == null ? ((ByteArrayOutputStream) os).toByteArray() : targetFile;

                if (listener != null) {
                    // If attemptDisconnecting is set, the result is still stored, but the listener
                    // gets a failure instead of onRunningFinished.
                    if (attemptDisconnecting) {
                        listener.onRunningFailed("finish but disconnect", attemptDisconnecting);
                    } else {
                        listener.onRunningFinished(result);
                    }
                }

                // Clearing conn ends the watchdog loop on its next check and allows another
                // open().
                conn = null;
            } catch (final Exception e) {
                // conn is cleared here as well, so a failed request does not block the next
                // open().
                if (listener != null) {
                    listener.onRunningFailed(e.getMessage(), attemptDisconnecting);
                }
                conn = null;
            }
        } else {
            throw new RuntimeException("Connection is opened.");
        }
    }
}
