/*
 * A single worker thread drains a queue of jobs, each a DataSink or a URL string, that enqueue and
 * enqueueUrl add before notifying the thread. run splits each job's key on '|' and fetches every
 * part from the disk cache, over HttpConnection, or through a ProxyConnection. The parts go to the
 * sink's setData or the listener's store; on failure the job is closed or discarded, or partly
 * delivered. Cookies from cookie-using HttpRequests are kept in one static list shared by every
 * instance. shutdown ends the loop once the current job is done.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Canvas;

public final class DownloadThread extends Thread implements TrackingUrls{
    /**
     * Holds the pending jobs and is guarded by this object's monitor, which also carries the
     * wait/notify between the enqueue methods and run.
     */
    private ObjectList queue = new ObjectList();
    private boolean stopRequested;
    private Bookmark proxy;
    /**
     * Holds the job run is working on, or null between jobs; enqueue and enqueueUrl compare
     * against it to skip a job already in progress.
     */
    private Object current;
    public ResourceListener listener;
    public DiskCache cache;
    /**
     * Entries have the form "host name=value" with the host in lower case; the list is shared by
     * all instances and is appended to by saveCookies and saveProxyCookies.
     */
    private static Vector cookies = new Vector();
    /**
     * These counters are totals across all instances: body bytes read, request body bytes written,
     * and requests sent.
     */
    public static int bytesDownloaded;
    public static int bytesUploaded;
    public static int requestCount;
    /**
     * Set while a part is being fetched from the network; each change is followed by a repaint of
     * canvas when canvas is set.
     */
    public boolean busy;
    public static Canvas canvas;

    public DownloadThread(Bookmark proxy) {
        this.proxy = proxy;
    }

    @Override
    public final void run() {
        try {
            while (!isStopped()) {
                Object job;
                // The thread waits only when the queue is empty. When removeFirst then gives null,
                // as after shutdown empties the queue and notifies, the loop goes back to the stop
                // check and exits.
                synchronized (this) {
                    if (queue.isEmpty()) {
                        try {
                            this.wait();
                        } catch (InterruptedException ex) {}
                    }
                    if ((job = queue.removeFirst()) != null) {
                        current = job;
                    } else {
                        current = null;
                    }
                }
                if (job == null) {
                    continue;
                }
                // The labelled block lets a null URL leave with break, which skips both delivery
                // and the close or discard calls.
                process: {
                try {
                    Object j = job;
                    DownloadThread d = this;
                    int i = 0;
                    byte[][] r = null;
                    String url = null;
                    boolean sync = false;
                    boolean trap = false;
                    try {
                        sync = false;
                        // Map tiles are read from the disk cache by getUrl when the cache is
                        // enabled. Every other sink, HttpRequest included, is keyed by getKey, and
                        // a plain String is the URL itself.
                        if (j instanceof DataSink) {
                            if (j instanceof MapTile && d.cache != null &&
                                    !d.cache.disabled) {
                                sync = true;
                                url = ((MapTile) j).getUrl();
                            } else {
                                url = ((DataSink) j).getKey();
                            }
                        } else if (j instanceof String) {
                            url = (String) j;
                        }
                        if (url == null) {
                            Logger.debug("URL is null, not downloading anything.");
                            break process;
                        } else {
                            // A key may join several URLs with '|', and each part is fetched in
                            // order into r[i]; for "a|b", r gets two slots. A literal '|' inside
                            // one URL is written as '$', which download turns back into '|'.
                            String[] urls = StringUtil2.split(url, '|');
                            r = new byte[urls.length][];
                            // From here on, a failure delivers the parts already fetched, and i
                            // counts them.
                            trap = true;
                            for (i = 0; i < urls.length; i++) {
                                if (urls[i].length() == 0) {
                                    throw new Exception("Empty URL");
                                } else if (sync) {
                                    try {
                                        r[i] = d.cache.readTile(urls[i]);
                                        continue;
                                    } catch (Exception ex) {
                                        Logger.logException(ex, false, "Error loading file");
                                        // On a cache read failure, the URLs come from the sink's
                                        // key instead. This part and the ones after it are then
                                        // fetched from the network, into a result array sized for
                                        // them that keeps the parts already read.
                                        urls = StringUtil2.split(url = ((DataSink) j).getKey(), '|');
                                        byte[][] parts = new byte[urls.length][];
                                        System.arraycopy(r, 0, parts, 0, Math.min(i, urls.length));
                                        r = parts;
                                        sync = false;
                                    }
                                }
                                // Offline mode blocks network fetches of map tiles only; tiles
                                // read from the cache already continued above.
                                if (SettingsManager.offlineMode && (j instanceof MapTile)){
                                    throw new Exception("Working offline");
                                }
                                if (!d.busy) {
                                    d.busy = true;
                                    if (canvas != null) canvas.repaint();
                                }
                                // An HttpRequest is sent whole, with its own method and body, once
                                // for each part; other jobs fetch the part's own URL.
                                if (j instanceof HttpRequest) {
                                    if (d.proxy == null) {
                                        r[i] = download(j);
                                    } else {
                                        r[i] = downloadViaProxy(j, d.proxy);
                                    }
                                } else {
                                    if (d.proxy == null) {
                                        r[i] = download(urls[i]);
                                    } else {
                                        r[i] = downloadViaProxy(urls[i], d.proxy);
                                    }
                                }
                            }
                            // All parts are fetched, so busy is cleared before delivery and the
                            // repaint shows the idle state.
                            trap = false;
                            d.busy = false;
                            if (canvas != null) canvas.repaint();
                            if (j instanceof DataSink) {
                                ((DataSink) j).setData(r);
                            } else if (d.listener != null) {
                                d.listener.store(url, r);
                            }
                        }
                    } catch (Exception ex) {
                        d.busy = false;
                        if (canvas != null) canvas.repaint();
                        Logger.logException(ex, false, "Error downloading");
                        // Deliver partial results if at least one part was fetched
                        if (trap && i != 0 && r != null) {
                            if (j instanceof DataSink) {
                                ((DataSink) j).setData(r);
                            } else if (d.listener != null) {
                                d.listener.store(url, r);
                            }
                        } else {
                            if (j instanceof DataSink) {
                                ((DataSink) j).close();
                            } else if (d.listener != null) {
                                d.listener.discard(url);
                            }
                        }
                    }
                    if (canvas != null) canvas.repaint();
                } catch (Exception ex) {
                    Logger.logException(ex, false, "Exception while downloading");
                }
                }
                current = null;
            }
        } catch (Exception ex) {
            // Anything that escapes the per-job handlers ends the thread for good.
            Logger.logException(ex, true, "Exception while downloading");
            current = null;
        }
    }

    /**
     * Downloads the specified page, or sends the given request.
     * @param descriptor URL of page to download, or a {@link HttpRequest}
     * object
     * @return response body
     * @throws Exception on I/O error or HTTP error status code
     */
    private static byte[] download(Object descriptor) throws Exception {
        String url;
        if (descriptor instanceof String) {
            url = (String) descriptor;
            Logger.debug("Downloading " + url);
        } else {
            url = ((HttpRequest) descriptor).getKey();
            Logger.debug("Uploading " + url);
        }

        HttpConnection con = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // '$' becomes '|' because a raw '|' would already have split the job into parts; the
            // connection suffix is appended before the URL is normalized.
            con = (HttpConnection) Connector.open(StringUtil2.normalizeUrl(
                    StringUtil2.replace(url, "$", "|") +
                    SettingsManager.connectionSuffix));
            // Every request property is set before the output stream or the response code is
            // touched, because a MIDP HttpConnection rejects setRequestProperty once it leaves the
            // setup state.
            con.setRequestMethod(descriptor instanceof HttpRequest ?
                    ((HttpRequest) descriptor).getMethod() : HttpConnection.GET);

            // Requests to this one host get a Referer header naming that host.
            if (url.startsWith("http://tubejp.co.uk")) {
                con.setRequestProperty("Referer", "http://tubejp.co.uk");
            }

            // When spoofUserAgent is set, the request carries a desktop-browser User-Agent and a
            // device profile in the Profile and X-WAP-Profile headers.
            if (SettingsManager.spoofUserAgent) {
                con.setRequestProperty("User-Agent",
                        "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)");
                con.setRequestProperty("Profile",
                        "nds.nokia.com/uaprof/N6600r100.xml");
                con.setRequestProperty("X-WAP-Profile",
                        "nds.nokia.com/uaprof/N6600r100.xml");
            }

            // No-Transform asks intermediaries not to recompress or alter the body.
            con.setRequestProperty("Cache-Control", "No-Transform");

            StringUtil2.applyHeaders(con);

            byte[] body = null;
            if (descriptor instanceof HttpRequest) {
                HttpRequest request = (HttpRequest) descriptor;
                con.setRequestProperty("Content-Type", request.getContentType());

                body = request.encodeBody();

                con.setRequestProperty("Content-Length",
                        Integer.toString(body.length));

                // Cookies are sent only with HttpRequests that ask for them; plain URL downloads
                // never send or store any.
                if (request.useCookies) sendCookies(con, url);
            }

            // The count is taken before sending, so failed requests are counted too.
            requestCount++;

            // The body is written before getResponseCode, which completes the request and waits
            // for the reply.
            if (descriptor instanceof HttpRequest) {
                out = ((OutputConnection) con).openOutputStream();
                out.write(body);
                out.flush();
                Logger.debug("Uploaded " + body.length + " bytes");
                bytesUploaded += body.length;
            } else {
                if (SettingsManager.flushOnGet) {
                    out = ((OutputConnection) con).openOutputStream();
                    out.flush();
                }
            }

            // Any status of 400 or more throws, so run treats it like an I/O failure; other codes
            // are read as a body.
            if (con.getResponseCode() >= 400) {
                throw new Exception("Not Found (error code " +
                        con.getResponseCode() +
                        ")");
            }

            if (descriptor instanceof HttpRequest &&
                    ((HttpRequest) descriptor).useCookies) saveCookies(con);

            in = ((InputConnection) con).openInputStream();
            // getLength gives -1 when the length is unknown; in that case, and for 0, the body is
            // read one byte at a time until the stream ends.
            int contentLength = (int) ((ContentConnection) con).getLength();
            final byte[] data;
            if (contentLength <= 0) {
                ByteArrayOutputStream collector = new ByteArrayOutputStream();
                int b;
                contentLength = 0;
                while ((b = in.read()) != -1) {
                    collector.write(b);
                    contentLength++;
                }
                bytesDownloaded += contentLength;
                data = collector.toByteArray();
                collector.close();
            } else {
                int r = 0;
                int n = 0;
                data = new byte[contentLength];
                // This stops when the array is full or the stream ends early. Only the bytes
                // actually read are counted, and a reply cut short ends the body where the stream
                // ends, as through the proxy.
                while (r != contentLength && n != -1) {
                    n = in.read(data, r, contentLength - r);
                    if (n > 0) r += n;
                }
                bytesDownloaded += r;
                // For example, a declared length of 1000 with a stream that ends after 600 bytes
                // returns a 600-byte copy and adds 600 to bytesDownloaded.
                if (r != contentLength) {
                    byte[] got = new byte[r];
                    System.arraycopy(data, 0, got, 0, r);
                    return got;
                }
            }
            Logger.debug("Downloaded " + contentLength + " bytes");
            return data;

        } finally {
            // The stream, output stream and connection are closed on every exit, and errors from
            // close are ignored.
            if (in != null) try {
                in.close();
            } catch (IOException ex) {}
            if (out != null) try {
                out.close();
            } catch (IOException ex) {}
            if (con != null) try {
                con.close();
            } catch (IOException ex) {}
        }
    }

    /**
     * Each stored cookie is "host name=value". A cookie is sent when the request host is its
     * stored host or ends with '.' and it. For example, "b.org k=v" is sent to "a.b.org" but not to
     * "ab.org". The pairs are joined with "; ", trailing separator included. The con argument is
     * either an HttpConnection or a ProxyConnection.
     */
    private static void sendCookies(Object con, String url) throws IOException {
        url = StringUtil2.extractHost(url);

        boolean anyAdded = false;
        StringBuffer cbuf = new StringBuffer();
        for (int i = 0, n = cookies.size(); i < n; ++i) {
            String cookie = (String) cookies.elementAt(i);
            int j = cookie.indexOf(' ');
            if (url.endsWith(cookie.substring(0, j)) &&
                    (url.length() == j || url.charAt(url.length() - j - 1) == '.')) {
                anyAdded = true;
                cbuf.append(cookie.substring(j + 1)).append("; ");
            }
        }

        // Nothing matched, so no Cookie header is added at all.
        if (!anyAdded) return;

        String cookie = cbuf.toString();

        if (con instanceof HttpConnection) {
            ((HttpConnection) con).setRequestProperty("Cookie", cookie);
        } else {
            ((ProxyConnection) con).addHeader("Cookie", cookie);
        }
    }

    /**
     * Reads response headers by index until getHeaderFieldKey gives null, and keeps each
     * Set-Cookie's leading name=value while dropping its attributes. For example, "k=v; Path=/"
     * from host "A.org" is stored as "a.org k=v". A cookie set again is appended rather than
     * replaced, so later requests send both copies.
     */
    private static void saveCookies(HttpConnection con) throws IOException {
        String host = con.getHost();
        if (host == null) return;
        for (int i = 0; ; i++) {
            String name = con.getHeaderFieldKey(i);
            if (name == null) break;
            String value = con.getHeaderField(i);
            // Header names are compared without regard to case, as HTTP requires.
            if (name.toLowerCase().equals("set-cookie")) {
                int sep = value.indexOf(';');
                if (sep >= 0) value = value.substring(0, sep);
                cookies.addElement(host.toLowerCase() + ' ' + value);
            }
        }
    }

    /**
     * A null domain clears every cookie. Otherwise only entries whose stored host equals domain
     * exactly are dropped, so "b.org" removes "b.org k=v" but not "a.b.org k=v". The result goes
     * into a new Vector that replaces the old one.
     */
    public static void removeCookies(String domain) {
        if (domain == null) {
            cookies.removeAllElements();
            return;
        }
        int n = cookies.size();
        Vector cookies2 = new Vector();
        for (int i = 0; i < n; ++i) {
            String cookie = (String) cookies.elementAt(i);
            if (!cookie.startsWith(domain + ' ')) cookies2.addElement(cookie);
        }
        cookies = cookies2;
    }

    /**
     * Takes raw Set-Cookie lines from the proxy connection, trims the text after the first ':' and
     * cuts it at the first ';'. For example, "Set-Cookie: k=v; Path=/" becomes "k=v"; a line with
     * no ':' is kept whole before the cut.
     */
    private static void saveProxyCookies(ProxyConnection con) {
        String host = con.getHost();
        if (host == null) return;
        Vector cookies = con.getCookies();
        for (int i = 0, n = cookies.size(); i < n; ++i) {
            String value = (String) cookies.elementAt(i);
            int sep = value.indexOf(':');
            value = value.substring(sep + 1).trim();
            sep = value.indexOf(';');
            if (sep >= 0) value = value.substring(0, sep);
            DownloadThread.cookies.addElement(host.toLowerCase() +
                    ' ' +
                    value);
        }
    }

    /**
     * Returns what download returns but works through a ProxyConnection. Headers and body are
     * queued on the connection and sent by sendRequest. The URL gets only the connection suffix,
     * with no '$' replacement or normalization.
     */
    private static byte[] downloadViaProxy(Object descriptor,
            Bookmark proxy) throws Exception {
        String url;
        if (descriptor instanceof String) {
            url = (String) descriptor;
            Logger.debug("Downloading " + url + " using proxy");
        } else {
            url = ((HttpRequest) descriptor).getKey();
            Logger.debug("Uploading " + url + " using proxy");
        }

        ProxyConnection con = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            requestCount++;

            con = new ProxyConnection(proxy);
            if (descriptor instanceof HttpRequest) {
                HttpRequest request = (HttpRequest) descriptor;

                con.addHeader("Content-Type", request.getContentType());

                byte[] body = request.encodeBody();

                con.addHeader("Content-Length", Integer.toString(body.length));

                con.setBody(body);

                if (request.useCookies) sendCookies(con, url);
            }
            con.sendRequest(
                    url + SettingsManager.connectionSuffix,
                    descriptor instanceof HttpRequest ?
                    ((HttpRequest) descriptor).getMethod() :
                    HttpConnection.GET);
            InputStream in = con.getInputStream();
            if (con.getResponseCode() >= 400) {
                throw new Exception("Not Found (Error code " +
                        con.getResponseCode() +
                        ")");
            }

            if (descriptor instanceof HttpRequest &&
                    ((HttpRequest) descriptor).useCookies) saveProxyCookies(
                    con);

            int contentLength = con.getContentLength();
            if (contentLength <= 0) {
                contentLength = 0;
                int b;
                while ((b = in.read()) != -1) {
                    out.write(b);
                    contentLength++;
                }
            } else {
                // A reply cut short ends the body where the stream ends.
                for (int r = 0, b; r < contentLength && (b = in.read()) != -1; r++) {
                    out.write(b);
                }
            }
            // contentLength is the declared length here, or the count of bytes read when no length
            // was declared.
            bytesDownloaded += contentLength;
            Logger.debug("Downloaded " + contentLength + " bytes");

            return out.toByteArray();
        } finally {
            try {
                out.close();
            } catch (IOException ex) {}
            if (con != null) con.close();
        }
    }

    /**
     * run reads proxy again for each part, so the change takes effect from the next part fetched.
     */
    public final synchronized void setProxy(Bookmark proxy) {
        this.proxy = proxy;
    }

    private synchronized boolean isStopped() {
        return stopRequested;
    }

    /**
     * Empties the queue, sets the stop flag and wakes run. A job already being fetched finishes
     * before the loop ends.
     */
    public final synchronized void shutdown() {
        clearQueue();
        stopRequested = true;
        notify();
    }

    public final synchronized void clearQueue() {
        queue.clear();
    }

    public final synchronized void enqueue(DataSink sink) {
        // A job being fetched or already queued is not queued again; a sink may queue itself again
        // from its own setData (a KML NetworkLink). The key is read only when the job is fetched,
        // since a sink's getKey may queue requests of its own.
        if (sink.equals(current) && Thread.currentThread() != this || queue.find(sink) != null) return;
        Logger.debug("Enqueuing " + sink);
        queue.add(sink);
        notify();
    }

    public final synchronized void enqueueUrl(String url) {
        // Only the job in progress is compared, so a URL already waiting in the queue is added
        // again.
        if (url.equals(current)) return;
        Logger.debug("Enqueuing " + (url != null ? url : "(null)"));
        queue.add(url);
        notify();
    }
}
