package org.ralmeza.network;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ralmeza.network.parameters.Body;

/**
 * Base of the HTTP(S) communications: the URL, the parameters, the settings and the result.
 */
public abstract class URLNetwork {

    protected final URL url;

    // Read by the watchdog threads of GET and POST.
    protected volatile URLConnection conn;

    // Parameters in the order they were added.
    protected final Map<String, Body> parameter = new LinkedHashMap<String, Body>();

    // Milliseconds before the watchdog drops the connection.
    protected int timeout = 30000;

    protected String authorization;

    protected NetworkListener listener;

    protected File targetFile;

    protected Object result;

    protected volatile boolean attemptDisconnecting;

    public URLNetwork(String urlString) {
        try {
            url = new URL(urlString);
        } catch (final MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public URLNetwork(URL url) {
        this.url = url;
    }

    public void addParameter(final String fieldName, final Body body) {
        parameter.put(fieldName, body);
    }

    /**
     * Runs the transfer. Its outcome reaches the listener, and the result is then kept.
     */
    public abstract void open();

    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    public void setListener(final NetworkListener listener) {
        this.listener = listener;
    }

    /**
     * Writes the answer to this file instead of keeping it in memory.
     */
    public void setTargetFile(final File targetFile) {
        this.targetFile = targetFile;
    }

    public void setAuthorization(final String authorization) {
        this.authorization = authorization;
    }

    /**
     * Asks to stop: the transfer in progress still finishes, but is reported as a failure.
     */
    public void disconnect() {
        attemptDisconnecting = true;
    }

    /**
     * Returns the answer as byte[], or the target file when one is set; null before a successful
     * transfer.
     */
    public Object getResult() {
        return result;
    }

    public String getProtocol() {
        return url.getProtocol();
    }

    /**
     * Returns the value of a response header as a number, or -1 when it is missing.
     */
    protected long getHeaderFieldLong(final String name) {
        return conn.getHeaderFieldLong(name, -1);
    }

    /**
     * Builds the URL-encoded query string of the parameters.
     */
    protected String createStringAttr() throws UnsupportedEncodingException {
        final StringBuilder sb = new StringBuilder();

        for (final Map.Entry<String, Body> entry : parameter.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
        }

        return sb.toString();
    }
}
