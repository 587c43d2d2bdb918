package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

/**
 * Handler for downloading an InputStream from a remote host through a proxy.
 * This connection handler is HTTP only.
 */
public final class ProxyConnection {

	/** Headers to send with the next connection */
	private String extraHeaders;
	/** Set-Cookie header lines of the last response */
	private Vector cookies;
	/** Body of the next HTTP request */
	private byte[] body;

	/** The network connection */
	private StreamConnection connection;
	/** The socket input stream */
	private InputStream inputStream;
	/** The socket output stream */
	private OutputStream outputStream;
	/** Content length of last read (may be unreliable!) */
	private int contentLength;
	/** Response code of the last response */
	private int responseCode;
	/** Proxy configuration data */
	private Bookmark config;
	/** Last connected host */
	private String host;

	/**
	 * Constructs a new proxy connection handler.
	 * @param config	the proxy configuration to use for the next connection
	 * @throws IOException		if the socket connection cannot be opened
	 */
	public ProxyConnection(Bookmark config) throws IOException {
		super();
		this.config = config;
		this.extraHeaders = "";
		// The socket to the proxy host and port is opened here, before any request, so close must
		// be called even if sendRequest never runs.
		this.connection = (StreamConnection) Connector.open(StringUtil2.normalizeUrl("socket://" + config.label + ':' + config.position));
	}

	/**
	 * Adds a custom header to the next connection.
	 * @param name		HTTP header name
	 * @param value		corresponding header value
	 */
	public final void addHeader(String name, String value) {
		// Each call appends one CRLF-terminated line. Nothing in this class clears them, so they
		// go out with every later request from this instance.
		this.extraHeaders += name + ": " + value + "\r\n";
	}

	/**
	 * Sets the body of the next POST/PUT request.
	 * @param body		the data to send
	 */
	public final void setBody(byte[] body) {
		// The body is sent raw after the header block. No Content-Length is added for it, so
		// callers that need one pass it through addHeader.
		this.body = body;
	}

	/**
	 * Performs a HTTP connection and sends a request through the proxy.
	 * @param url		the URL to send data to
	 * @param method	the request type (e.g. GET, POST, PUT)
	 * @throws IOException		if an error occurs sending or receiving data
	 * @see #close()
	 */
	public final void sendRequest(String url, String method) throws IOException {
		// A URL with no path after its host, such as "http://a.org", takes the host to its end.
		int end = url.indexOf('/', 7);
		this.host = url.substring(7, end < 0 ? url.length() : end).toLowerCase();
		// A proxy needs the absolute URL in the request line, not just the path.
		String header = method + ' ' + url + " HTTP/1.0\r\n";
		header += "Host: " + this.host + "\r\n";
		header += "Proxy-Connection: close\r\n";
		String credentials;
		// A null result sends no Proxy-Authorization line.
		if ((credentials = StringUtil2.basicCredentials(this.config.text, this.config.hint)) != null) {
			header += "Proxy-Authorization: Basic " + credentials + "\r\n";
		}
		// tubejp.co.uk requests carry a matching Referer header
		if (url.startsWith("http://tubejp.co.uk")) {
			header += "Referer: http://tubejp.co.uk\r\n";
		}
		header += "User-Agent: Nokia6600/1.0 (4.03.24) SymbianOS/6.1 Series60/2.0 Profile/MIDP-2.0 Configuration/CLDC-1.0\r\n";
		header += "Profile: http://wap.sonyericsson.com/UAProf/P800R101.xml\r\n";
		header += "X-WAP-Profile: nds.nokia.com/uaprof/N6600r100.xml\r\n";
		header += "Cache-Control: No-Transform\r\n";
		header += this.extraHeaders;
		// The empty line ends the header block, and the body follows it directly.
		header += "\r\n";
		this.outputStream = ((OutputConnection) this.connection).openOutputStream();
		byte[] bytes = StringUtil2.toBytes(header);
		this.outputStream.write(bytes);
		if (this.body != null) {
			this.outputStream.write(this.body);
		}
		this.outputStream.flush();

		// The input stream is opened only after the flush, so the proxy has the whole request.
		this.inputStream = ((InputConnection) this.connection).openInputStream();
		String code = StringUtil2.readLine(this.inputStream);
		// For "HTTP/1.0 200 OK", characters 9 to 11 are "200". A shorter or non-numeric status
		// line throws here, outside the header loop's handlers.
		this.responseCode = Integer.parseInt(code.substring(9, 12));
		this.cookies = new Vector();
		// Read the response headers up to the empty line
		while (true) {
			try {
				// Header names match in any case; cookie lines are stored as sent.
				String line = StringUtil2.readLine(this.inputStream);
				String name = line.toLowerCase();
				int length = line.length();
				if (length == 0) {
					break;
				}
				if (name.startsWith("content-length:")) {
					// "content-length:" is 15 characters. Without this header, the value from an
					// earlier response, or 0, is kept.
					this.contentLength = Integer.parseInt(line.substring(15).trim());
				} else if (name.startsWith("content-type:")) {
					String contentType = line.substring(13).trim();
				} else if (name.startsWith("set-cookie:")) {
					this.cookies.addElement(line);
				}
			} catch (NumberFormatException e) {
				// A malformed length is logged, and the loop goes on with the next header.
				Logger.logException(e, false, "Invalid content length");
			} catch (IOException e) {
				// I/O errors leave the header loop and reach the caller.
				throw e;
			} catch (Exception e) {
				Logger.logException(e, true, "Exception with proxy connection");
				// A reply that ends inside the headers gets here (no line to read). It ends the
				// request instead of reading the closed stream again and again.
				throw new IOException(e.toString());
			}
		}
	}

	/**
	 * Closes the streams and the connection to the proxy server.
	 * @throws IOException		if closing fails
	 */
	public final void close() throws IOException {
		// The streams stay null until sendRequest opens them. They are closed before the
		// connection.
		if (this.inputStream != null) {
			this.inputStream.close();
		}
		if (this.outputStream != null) {
			this.outputStream.close();
		}
		if (this.connection != null) {
			this.connection.close();
		}
	}

	/**
	 * Obtains the newly opened input stream.
	 * @return	the input stream for reading body data
	 */
	public final InputStream getInputStream() {
		return this.inputStream;
	}

	/**
	 * Obtains the body content length from the HTTP response.
	 * Note that this may not be reliable as an unknown length
	 * or chunked response could be used instead.
	 * @return	the body length in bytes
	 */
	public final int getContentLength() {
		return this.contentLength;
	}

	/**
	 * Obtains the response code (e.g. 200) from the server.
	 * @return	the HTTP response code
	 */
	public final int getResponseCode() {
		return this.responseCode;
	}

	/**
	 * Obtains a list of the cookies sent in the HTTP response headers.
	 * @return	a list of the Set-Cookie header lines
	 */
	public final Vector getCookies() {
		return this.cookies;
	}

	/**
	 * Get the connected host for the last open connection.
	 * @return	the host name from the last URL passed to {@link #sendRequest}
	 */
	public final String getHost() {
		return this.host;
	}
}
