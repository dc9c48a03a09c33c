/*
 * Sends an HTTP(S) POST with a multipart/form-data body built from the parameters, then reads the
 * response into memory or into targetFile. open() writes each StringBody as a text part and
 * streams each FileBody from disk. It then closes the request body, checks the status, and reads
 * the response. Meanwhile a watchdog thread drops the connection if conn still refers to it after
 * about timeout ms. Progress callbacks count request and response bytes on one running total, and
 * conn serves as both busy flag and watchdog stop signal.
 */
package org.ralmeza.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.ralmeza.network.parameters.Body;
import org.ralmeza.network.parameters.FileBody;
import org.ralmeza.network.parameters.StringBody;

/**
 * HTTP(S) POST communication. It can be used to upload files.
 */
public class POST extends URLNetwork {

    public POST(String urlString) {
        super(urlString);
    }

    public POST(URL url) {
        super(url);
    }

    @Override
    public void open() {

        // A non-null conn means a request is in flight, so a second call throws instead of
        // starting another.
        if (conn == null) {

            try {
                byte[] bytes;
                long nowTotal = 0, total = 0, contentLength = -1;
                int byteRead;
                FileInputStream fis;

                // The boundary embeds the current time in milliseconds, so requests started in
                // different milliseconds get different boundaries; the boundary must not occur
                // inside any part's content.
                final String boundary = String.format("formdata.example(%d)", System.currentTimeMillis());

                // With timeout 5000 the socket timeouts are 6500 ms, and the watchdog polls 25
                // times at 200 ms before dropping the connection.
                final int readTimeout = timeout + 1500;

                conn = url.openConnection();

                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setReadTimeout(readTimeout);
                conn.setConnectTimeout(readTimeout);

                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                if (authorization != null) {
                    conn.setRequestProperty("Authorization", authorization);
                }

                final String protocol = getProtocol();

                boolean isHttps = protocol.equalsIgnoreCase("https"), isHttpOrHttps = isHttps || protocol.equalsIgnoreCase("http");

                // The request method can only be set on HttpURLConnection, so other protocols are
                // rejected; the exception is caught below and reported to the listener as a
                // failure.
                if (!isHttpOrHttps) {
                    throw new RuntimeException("Not support for non http(s) protocol.");
                }

                ((HttpURLConnection) conn).setRequestMethod("POST");

                ((HttpURLConnection) conn).setInstanceFollowRedirects(true);

                // Watchdog: drops this connection if it is still open after the timeout
                final URLConnection watched = conn;
                new Thread() {
                    public void run() {
                        try {
                            // This gives timeout / 200 polls, and the loop ends early once open()
                            // clears or replaces conn.
                            final int polls = (watched.getReadTimeout() - 1500) / 200;

                            for (int i = 0; i < polls && conn == watched; i++) {
                                Thread.sleep(200);
                            }

                            // Still being current after the polls means the request did not
                            // finish. The finally always disconnects and clears conn, and any
                            // exception here, even one from closing, is discarded.
                            if (conn == watched) {
                                if (listener != null) {
                                    listener.onRunningFailed("Timeout", attemptDisconnecting);
                                }
                                try {
                                    watched.getInputStream().close();
                                } finally {
                                    ((HttpURLConnection) watched).disconnect();
                                    conn = null;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }.start();

                final BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());

                // Parts are written in the map's key iteration order; a Body that is neither
                // StringBody nor FileBody is skipped and writes nothing. Part headers use %n, the
                // platform line separator, between lines.
                for (String paramNameKey : parameter.keySet()) {

                    final Body tempValue = parameter.get(paramNameKey);

                    if (tempValue instanceof StringBody) {

                        // total only grows as parts are written, so it is not known up front: for
                        // a 120-byte text part written first, the listener sees 120 of 120.
                        bytes = String.format("--%s%nContent-Disposition: form-data; name=\"%s\"%nContent-Type: text/plain; charset=UTF-8%n%n%s%n", boundary, paramNameKey, ((StringBody) tempValue).toString()).getBytes("UTF-8");
                        total += bytes.length;
                        nowTotal += bytes.length;
                        bos.write(bytes);

                        if (listener != null) {
                            listener.onRunningStateChanged(nowTotal, total);
                        }
                    } else if (tempValue instanceof FileBody) {
                        // getSource() is cast to File, so a FileBody whose source is not a File
                        // throws ClassCastException and ends in the catch below.
                        final File tempFile = (File) tempValue.getSource();

                        // The content type is guessed from the file name, and the file bytes
                        // follow the blank line without any encoding.
                        bytes = String.format("--%s%nContent-Disposition: form-data; name=\"%s\"; fileName=\"%s\"%nContent-Type: %s%nContent-Transfer-Encoding: binary%n%n",
                                boundary,
                                paramNameKey,
                                tempFile.getName(),
                                URLConnection.guessContentTypeFromName(tempFile.getName())).getBytes("UTF-8");

                        // The whole file length joins total before streaming. If this is the first
                        // part, with a 150-byte header and a 10000-byte file, progress runs from
                        // 150 to 10150 against a total of 10150.
                        total += (bytes.length + tempFile.length());
                        nowTotal += bytes.length;
                        bos.write(bytes);

                        fis = new FileInputStream(tempFile);

                        bytes = new byte[4096];

                        try {
                            while ((byteRead = fis.read(bytes)) >= 0) {

                                nowTotal += byteRead;
                                bos.write(bytes, 0, byteRead);

                                if (listener != null) {
                                    listener.onRunningStateChanged(nowTotal, total);
                                }
                            }
                        } finally {
                            fis.close();
                        }

                        // A line break ends the file content before the next delimiter.
                        bytes = "\n".getBytes("UTF-8");
                        total += bytes.length;
                        nowTotal += bytes.length;
                        bos.write(bytes);

                        if (listener != null) {
                            listener.onRunningStateChanged(nowTotal, total);
                        }
                    }
                }

                // Ends the form with the closing delimiter
                bytes = String.format("--%s--%n", boundary).getBytes("UTF-8");
                total += bytes.length;
                nowTotal += bytes.length;
                bos.write(bytes);

                // Closing the stream completes the request body; the response is only read after
                // this.
                bos.flush();
                bos.close();

                contentLength = getHeaderFieldLong("content-length");

                // Unknown response length makes the total unknown
                if (contentLength != -1) {
                    // For example, 2000 request bytes plus a 500-byte response give a total of
                    // 2500, and nowTotal keeps counting up from 2000 while the response is read.
                    total += contentLength;
                } else {
                    total = -1;
                }

                // Get the response
                final int responseCode = ((HttpURLConnection) conn).getResponseCode();

                // Only 200 counts as success. Otherwise the listener is told, the error stream is
                // closed if present, and conn is cleared so the watchdog stops and open() may be
                // called again.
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

                final BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                // With no targetFile the response is buffered and returned as a byte array;
                // otherwise it goes to the file and the File becomes the result.
                final OutputStream os = (targetFile == null ? new ByteArrayOutputStream() : new FileOutputStream(targetFile));
                final BufferedOutputStream bos2 = new BufferedOutputStream(os);

                bytes = new byte[4096];

                try {
                    while ((byteRead = bis.read(bytes)) >= 0) {
                        nowTotal += byteRead;
                        bos2.write(bytes, 0, byteRead);

                        if (listener != null) {
                            listener.onRunningStateChanged(nowTotal, total);
                        }
                    }
                } finally {
                    bis.close();
                    // Closing bos2 flushes the remaining bytes into os before toByteArray() reads
                    // them.
                    bos2.close();
                }
                ((HttpURLConnection) conn).disconnect();

                result = targetFile == null ? ((ByteArrayOutputStream) os).toByteArray() : targetFile;

                if (listener != null) {
                    // With attemptDisconnecting set, the result is still stored, but the listener
                    // receives a failure rather than onRunningFinished.
                    if (attemptDisconnecting) {
                        listener.onRunningFailed("finish but disconnect", attemptDisconnecting);
                    } else {
                        listener.onRunningFinished(result);
                    }
                }

                // Clearing conn lets the watchdog exit on its next check and makes the instance
                // usable for another open().
                conn = null;
            } catch (final Exception e) {
                // Errors from any step, such as an unreadable file or a rejected protocol, are
                // reported here, and conn is cleared so the next open() is not blocked.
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
