/*
 * Speaks a number aloud, digit by digit, by playing one raw audio resource per character. Each
 * clip's completion callback starts playback of the remaining characters, and the chain ends when
 * the string is empty.
 */
package token.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import com.google.inject.Singleton;

import java.lang.reflect.Field;

@Singleton
public class TextToSpeech {

	/**
	 * Most recently created player; reproduceNumber replaces it with a new one for each digit.
	 */
	private MediaPlayer mp;

	public void stopTextToSpeech() {
		if (mp != null) {
			if (isPlaying()) {
				mp.stop();
			}
			mp.release();
		}
	}

	public boolean isPlaying() {
		// Querying a player that has already been released throws IllegalStateException, so that
		// case is reported as not playing.
		try {
			return mp != null && mp.isPlaying();
		} catch (IllegalStateException e) {
			// returns false
		}

		return false;
	}

	@Override
	protected void finalize() throws Throwable {
		if (mp != null) {
			mp.release();
		}
		super.finalize();
	}

	public synchronized void reproduceNumber(final Context context, final String number) {
		// Plays the first digit's sound, then continues with the rest when it completes
		if (number.length() > 0) {
			try {
				// The resource is looked up by name through reflection, so a character with no
				// matching field causes an exception that is rethrown as RuntimeException.
				Field field = R.raw.class.getField("digit_" + number.charAt(0));
				final Integer file = field.getInt(null);

				mp = MediaPlayer.create(context, file);
				mp.setOnCompletionListener(new OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
						// For "42" this plays digit_4, then recurses with "2" and plays digit_2,
						// then recurses with "" and stops.
						reproduceNumber(context, number.substring(1));
					}
				});
				mp.start();
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}
}
