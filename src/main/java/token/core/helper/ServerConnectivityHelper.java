package token.core.helper;

import java.util.Map;

import token.core.exception.RegistrationException;

/**
 * Both overloads report failures through RegistrationException. Implementations must wrap checked
 * I/O errors, since nothing else is declared.
 */
public interface ServerConnectivityHelper {

	/**
	 * Posts the data contained in {@code parameters} to the passed URL
	 * 
	 * @param url
	 *            the URL where data should be posted
	 * @param parameters
	 *            Content to be send.
	 * @return the String sent by the server
	 * @throws RegistrationException
	 */
	public abstract String processConnection(String url, Map<String, String> parameters) throws RegistrationException;

	/**
	 * Posts the data contained in {@code parameters} along with an authorization token to the passed URL
	 * 
	 * @param url
	 *            the URL where data should be posted.
	 * @param authToken
	 *            authorization token.
	 * @param parameters
	 *            Content to be send.
	 * @return the String sent by the server
	 * @throws RegistrationException
	 */
	public String processConnection(String url, String authToken, Map<String, String> parameters)
			throws RegistrationException;

}
