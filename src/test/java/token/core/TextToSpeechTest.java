/*
 * Checks that TextToSpeech reads a number aloud by playing one raw digit sound after another on a
 * single MediaPlayer. Robolectric's shadow player is given a fixed length for each digit, and the
 * main looper is advanced past that length so each sound completes and the next one starts. The
 * player is read from a private field to check which sound is loaded and its final state.
 */
package token.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import token.TestHost;

@RunWith(RobolectricTestRunner.class)
public class TextToSpeechTest {

    /**
     * Each digit sound is registered as lasting 200 ms; the loop below advances the clock by a bit
     * more than that per digit.
     */
    private static final int DIGIT_MILLIS = 200;

    @Before
    public void registerTheDigitSounds() throws Exception {
        // ShadowMediaPlayer needs media info for every data source it may be given, so all ten
        // digit resources are registered before any test.
        for (int digit = 0; digit < 10; digit++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source(digit)),
                    new ShadowMediaPlayer.MediaInfo(DIGIT_MILLIS, 0));
        }
    }

    private static String source(int digit) throws Exception {
        // Builds the android.resource URI of raw resource digit_N, reading the id from R.raw by
        // reflection; for 3 this finds the field digit_3.
        return "android.resource://" + TestHost.context().getPackageName() + "/" + R.raw.class.getField("digit_" + digit).getInt(null);
    }

    private static MediaPlayer player(TextToSpeech speech) {
        return ReflectionHelpers.getField(speech, "mp");
    }

    @Test
    public void aNumberPlaysDigitAfterDigitAndStops() throws Exception {
        TextToSpeech speech = new TextToSpeech();
        // An empty number plays nothing, and no player is created.
        speech.reproduceNumber(TestHost.context(), "");
        assertNull(player(speech));

        speech.reproduceNumber(TestHost.context(), "305");
        List<DataSource> played = new ArrayList<DataSource>();
        // For "305", each pass records the sound now loaded, then idles 210 ms so that it
        // completes and the next digit is loaded.
        for (int i = 0; i < 3; i++) {
            played.add(shadowOf(player(speech)).getDataSource());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DIGIT_MILLIS + 10));
        }
        assertEquals(List.of(DataSource.toDataSource(source(3)), DataSource.toDataSource(source(0)),
                DataSource.toDataSource(source(5))), played);
        // After the last digit the player has been released and is in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(speech)).getState());

        speech.reproduceNumber(TestHost.context(), "7");
        assertEquals(true, speech.isPlaying());
        // Stopping in the middle of a number releases the player and isPlaying turns false.
        speech.stopTextToSpeech();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(speech)).getState());
        assertEquals(false, speech.isPlaying());
    }
}
