package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Builds an HTTP request body for a URL and method.
 *
 */
public final class HttpRequest implements DataSink {

    /**
     * Indexed by encodingType, so only 0, 1 and 2 are valid. Types 0 and 2 both get a url-encoded
     * body, and both declare it.
     */
    private static final String[] CONTENT_TYPES = {
        "application/x-www-form-urlencoded",
        "multipart/form-data",
        "application/x-www-form-urlencoded"
    };
    private int encodingType;
    private String boundary;
    private String url;
    private String method;
    private Vector params;
    public boolean useCookies;

    public HttpRequest(String url,
            String method,
            int encodingType) {
        this.url = url;
        this.method = method;
        this.encodingType = encodingType;
        params = new Vector();
    }

    /**
     * Returns the URL.
     * 
     * @return URL
     */
    public final String getKey() {
        return url;
    }

    /**
     * Adds an HTTP parameter to request.
     * 
     * @param name name of parameter
     * @param value value of parameter
     */
    public final void addParam(String name, String value) {
        params.addElement(new NamedValue(name, value));
    }

    /**
     * Returns the form's content type.
     * 
     * @return content type
     */
    public final String getContentType() {
        String contentType = CONTENT_TYPES[encodingType];
        // 1 is multipart/form-data
        if (encodingType == 1) {
            // The boundary is created once and kept. The header and the body then agree, whichever
            // of getContentType and encodeBody runs first.
            if (boundary == null) boundary = StringUtil2.randomBoundary();
            contentType += "; boundary=" + boundary;
        }
        return contentType;
    }

    /**
     * Returns the method.
     * 
     * @return HTTP method
     */
    public final String getMethod() {
        return method;
    }

    /**
     * Encodes the form's body. Also creates the boundary delimiter if it
     * has not been set yet.
     * 
     * @return encoded body
     * @throws IOException never
     */
    public final byte[] encodeBody() throws IOException {
        int n = params.size();
        // With no parameters the body is empty and no boundary is created.
        if (n == 0) return new byte[0];
        if (boundary == null) boundary = StringUtil2.randomBoundary();
        if (encodingType == 1) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < n; ++i) {
                NamedValue param = (NamedValue) params.elementAt(i);
                // Any value that is not a String is written as raw bytes, so it must be a byte[].
                final boolean binary = !(param.value instanceof String);
                StringBuffer b = new StringBuffer();
                b.append("--").append(boundary).append("\r\n");
                b.append("Content-Disposition: form-data; name=\"").append(
                        param.name).append('"');
                if (binary) b.append("; filename=\"").append((String) null).append('"');
                b.append("\r\n");
                if (binary) {
                    b.append("Content-Type: ").append(
                            (String) null).append("\r\n");
                }
                b.append("\r\n");
                out.write(b.toString().getBytes());
                if (binary) {
                    out.write((byte[]) param.value);
                } else {
                    // String.getBytes() uses the platform default encoding.
                    out.write(((String) param.value).getBytes());
                }
                out.write("\r\n".getBytes());
            }
            out.write("--".getBytes());
            out.write(boundary.getBytes());
            // The closing delimiter has no trailing CRLF.
            out.write("--".getBytes());
            return out.toByteArray();
        } else {
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < n; ++i) {
                NamedValue param = (NamedValue) params.elementAt(i);
                if (i > 0) b.append('&');
                // Names are written as given. Values are url-encoded. A non-String value leaves
                // "name=" empty.
                b.append(param.name).append('=');
                if (param.value instanceof String) b.append(
                        StringUtil2.urlEncode(
                        (String) param.value));
            }

            return b.toString().getBytes();
        }
    }

    /**
     * Equality is by URL only, so two requests with the same URL count as duplicates in the
     * download queue.
     */
    public final boolean equals(Object obj) {
        if (!(obj instanceof HttpRequest)) return false;
        if (((HttpRequest) obj).url != null &&
                ((HttpRequest) obj).url.equals(url)) {
            return true;
        }
        return false;
    }

    /**
     * Results go through the shared downloader's listener, keyed by this request's URL.
     */
    public final void setData(byte[][] data) {
        SettingsManager.downloader.listener.store(url, data);
    }

    public final void close() {
        SettingsManager.downloader.listener.discard(url);
    }
}
