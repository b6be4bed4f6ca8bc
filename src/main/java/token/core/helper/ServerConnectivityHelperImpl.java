/*
 * Makes one HTTP request per processConnection call. encode turns the parameters into a form
 * string, which goes into the URL for GET or into the body for POST, and read collects the reply
 * as UTF-8 text. The two-argument overload sends no Authorization header. Both timeouts come from
 * the constructor, and the connection is disconnected in the finally block once it has been
 * opened.
 */
package token.core.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import token.core.exception.RegistrationException;

/**
 * Sends the parameters URL-encoded, as a query (GET) or a form body (POST), and returns the body
 * of the answer as text. A timeout is ERROR_REGISTRATION_TIMEOUT; any other failure to reach the
 * server is ERROR_FAIL_TO_CONNECT.
 */
public class ServerConnectivityHelperImpl implements ServerConnectivityHelper {

	private static final String CHARSET = "UTF-8";

	private final String connectionMethod;
	private final int timeoutMillis;

	public ServerConnectivityHelperImpl(String connectionMethod, int timeoutMillis) {
		this.connectionMethod = connectionMethod;
		this.timeoutMillis = timeoutMillis;
	}

	@Override
	public String processConnection(String url, Map<String, String> parameters) throws RegistrationException {
		return processConnection(url, null, parameters);
	}

	@Override
	public String processConnection(String url, String authToken, Map<String, String> parameters)
			throws RegistrationException {
		// Any other method text, including null, makes a GET, because the comparison ignores case
		// and is done on the literal.
		final boolean isPost = "POST".equalsIgnoreCase(connectionMethod);
		HttpURLConnection connection = null;
		try {
			final String query = encode(parameters);
			final String address = isPost || query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
			connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			connection.setRequestMethod(isPost ? "POST" : "GET");
			if (authToken != null) {
				connection.setRequestProperty("Authorization", authToken);
			}
			if (isPost) {
				final byte[] body = query.getBytes(CHARSET);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// Fixed-length streaming needs the exact byte count, so it uses body.length rather
				// than the length of the query text.
				connection.setFixedLengthStreamingMode(body.length);
				final OutputStream out = connection.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			// For codes of 400 and above the error stream is read, so the server's error text is
			// returned as a normal result. That stream can be null, which gives an empty string.
			final InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
					: connection.getErrorStream();
			return in == null ? "" : read(in);
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is an IOException, so it has to be caught before the general
			// case to keep its own error code.
			throw new RegistrationException(RegistrationException.ERROR_REGISTRATION_TIMEOUT, e);
		} catch (IOException e) {
			// This also covers a malformed address (MalformedURLException) and an
			// UnsupportedEncodingException from encode, since both are IOExceptions.
			throw new RegistrationException(RegistrationException.ERROR_FAIL_TO_CONNECT, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String encode(Map<String, String> parameters) throws UnsupportedEncodingException {
		final StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			if (result.length() > 0) {
				result.append('&');
			}
			// Keys and values are form-encoded, so spaces become '+', and a null value is sent as
			// an empty value. For a map that iterates a=null and then b="x y", the result is
			// a=&b=x+y.
			result.append(URLEncoder.encode(parameter.getKey(), CHARSET)).append('=')
					.append(URLEncoder.encode(parameter.getValue() == null ? "" : parameter.getValue(), CHARSET));
		}
		return result.toString();
	}

	private static String read(InputStream in) throws IOException {
		try {
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final byte[] chunk = new byte[4096];
			int count;
			while ((count = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, count);
			}
			// Decoding waits until every chunk is in, so a multi-byte character split across two
			// 4096-byte reads is still decoded whole.
			return buffer.toString(CHARSET);
		} finally {
			in.close();
		}
	}
}
