/*
 * Holds an app-wide limit, MAX_BIO_LENGTH, fixed at 30.
 */
package token.core;

public interface Constants {

	int MAX_BIO_LENGTH = 30;
}
