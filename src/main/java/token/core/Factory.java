package token.core;

import java.io.InputStream;

/**
 * Declares a generic way to build an object of a requested type from a stream.
 */
public interface Factory {

	<T> T get(InputStream is, Class<T> type);
}
