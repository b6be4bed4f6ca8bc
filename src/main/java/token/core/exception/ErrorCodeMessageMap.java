/*
 * Turns a TokenException into a user-facing string using the Android string resources. For a
 * RegistrationException it first looks up a resource named "registration_error_" plus the server's
 * error code, found by reflection on R.string. Otherwise it uses a table, built in the
 * constructor, keyed by exception class and then by int error code. If neither matches, it returns
 * the exception's own message, or a generic unexpected-error string when that message is null or
 * empty. The PIN-length entry is the only one with parameters, and it reads the min and max
 * lengths captured from the constructor.
 */
package token.core.exception;

import android.content.Context;

import com.google.inject.Singleton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import token.core.R;

@Singleton
public class ErrorCodeMessageMap {

	/*
	 * Inner class acting as a base class for the implemented messages
	 */
	private static abstract class AbstractMessage {
		public abstract int getMessageId();
		public List<String> getMessageParams() {
			return Collections.emptyList();
		}
	}

	/**
	 * The lookup uses te.getClass() exactly, so a subclass of IllegalPinException or
	 * RegistrationException finds no table and skips straight to the fallback message.
	 */
	private Map<Class<? extends TokenException>, Map<Integer, AbstractMessage>> messages = new HashMap<Class<? extends TokenException>, Map<Integer,AbstractMessage>>();
	/**
	 * The anonymous messages capture the constructor parameters, not these fields, so the map
	 * behaves the same even though the fields are assigned last.
	 */
	private int minPinLength = 0;
	private int maxPinLength = 0;
	
	public ErrorCodeMessageMap(final int minPinLength, final int maxPinLength) {
		
		messages.put(IllegalPinException.class, new HashMap<Integer, AbstractMessage>() {
			{
				put(IllegalPinException.ERROR_PIN_EMPTY, new AbstractMessage() {
					@Override
					public int getMessageId() {
						return R.string.error_pin_entries_empty;
					}
				});
				
				put(IllegalPinException.ERROR_PIN_LENGTH, new AbstractMessage() {
					@Override
					public int getMessageId() {
					    // Equal bounds pick the single-length wording. For example, min 4 and max
					    // 4 gives error_pin_invalid_length2, while min 4 and max 8 gives
					    // error_pin_invalid_length. Both strings receive the same two parameters.
					    return minPinLength == maxPinLength ? R.string.error_pin_invalid_length2 : R.string.error_pin_invalid_length;
					}

					@Override
					public List<String> getMessageParams() {
						// The order is fixed: min becomes the first format argument and max the
						// second, and the resource strings must reference them in that order.
						return new ArrayList<String>() {
							{
								add(String.valueOf(minPinLength));
								add(String.valueOf(maxPinLength));
							}
						};
					}
				});

				put(IllegalPinException.ERROR_TRIVIAL_PIN, new AbstractMessage() {
					@Override
					public int getMessageId() {
						return R.string.error_pin_trivial;
					}
				});

				put(IllegalPinException.ERROR_TWO_FIRST_PINS_NOT_SAME, new AbstractMessage() {
					@Override
					public int getMessageId() {
						return R.string.error_pin_entries_do_not_match;
					}
				});
			}
		});

		messages.put(RegistrationException.class, new HashMap<Integer, AbstractMessage>() {
			{
				put(RegistrationException.ERROR_FAIL_TO_CONNECT, new AbstractMessage() {
					@Override
					public int getMessageId() {
						return R.string.error_failed_to_connect_check_url;
					}
				});
				
				put(RegistrationException.ERROR_INVALID_INIT_CODE, new AbstractMessage() {
					@Override
					public int getMessageId() {
						return R.string.error_invalid_init_code;
					}
				});

				put(RegistrationException.ERROR_INVALID_ACTIVATION_CODE, new AbstractMessage() {
					@Override
					public int getMessageId() {
						return R.string.error_invalid_activation_code;
					}
				});

				put(RegistrationException.ERROR_INVALID_CREDENTIALS, new AbstractMessage() {
					@Override
					public int getMessageId() {
						return R.string.error_invalid_credentials;
					}
				});
				
				put(RegistrationException.ERROR_WRONG_DATE_TIME, new AbstractMessage() {
					@Override
					public int getMessageId() {
						return R.string.error_wrong_date_time;
					}
				});
				
				put(RegistrationException.ERROR_USER_ALREADY_REGISTERED, new AbstractMessage() {
					@Override
					public int getMessageId() {
						return R.string.error_user_already_registered;
					}
				});

				put(RegistrationException.ERROR_UNKNOWN, new AbstractMessage() {
					@Override
					public int getMessageId() {
						return R.string.error_unknown;
					}
				});
				
				put(RegistrationException.ERROR_REGISTRATION_TIMEOUT, new AbstractMessage() {
					@Override
					public int getMessageId() {
						return R.string.error_registration_timeout;
					}
				});
				
				put(RegistrationException.ERROR_AUTOMATIC_REGISTRATION_FAILED, new AbstractMessage() {
					@Override
					public int getMessageId() {
						return R.string.error_automatic_registration_failed;
					}
				});
			}
		});

		this.minPinLength = minPinLength;
		this.maxPinLength = maxPinLength;
	}

	
	public String getMessage(final Context context, final TokenException te) {
		if (te instanceof RegistrationException) {
			try {
				// For a server code "17" this reads R.string.registration_error_17. If the code is
				// null the name becomes "registration_error_null"; a missing field or any other
				// failure is swallowed by the empty catch and the table lookup runs instead.
				Field field = R.string.class.getDeclaredField("registration_error_" + ((RegistrationException)te).getRegistrationErrorCode());
				return context.getString((Integer)field.get(null));
			}
			catch (Exception ex) {  }
		}
		
		Map<Integer, AbstractMessage> exceptionMessages = messages.get(te.getClass());
		if (exceptionMessages != null) {
			// A code with no entry here returns null and falls through. Examples are
			// IllegalPinException.ERROR_ILLEGAL_PIN and RegistrationException codes 4, 5 and 7.
			AbstractMessage message = exceptionMessages.get(te.getErrorCode());
			if (message != null) {
				// getString substitutes the message parameters into the resource text; for every
				// entry except PIN length the parameter list is empty.
				return String.format(context.getString(message.getMessageId(),
				        message.getMessageParams().toArray()));
			}
		}		
		
		// If not found message to display, display the exception message (if any)
		return (te.getMessage() != null && ! te.getMessage().equals("")) ? te.getMessage() : context.getString(R.string.error_unexpected); 
	}
	
}
