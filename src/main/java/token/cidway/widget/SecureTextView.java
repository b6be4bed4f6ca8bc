package token.cidway.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.Random;

/**
 * Similar to EditText but the entered text is kept as bytes only.<br>
 * The view itself only shows bullets, and arrays that are no longer needed
 * are overwritten with random data. This can be used to keep sensitive data
 * of the EditText out of memory. <br>
 * The text can still be read back as bytes.
 * 
 */
public class SecureTextView extends EditText {
	private static final int BLOCK = 10;
	private static final Random RANDOM = new Random();
	/**
	 * Only the first textLength bytes are content; the array may be longer.
	 */
	byte[] text = new byte[BLOCK];
	int textLength = 0;

	public SecureTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SecureTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SecureTextView(Context context) {
		super(context);
	}

	/**
	 * The old array is overwritten with random bytes, and the caller's array is copied rather than
	 * kept.
	 */
	public void setText(byte[] text) {
		// ofuscate prev text
		RANDOM.nextBytes(this.text);

		// create the array to show
		this.text = new byte[text.length];
		System.arraycopy(text, 0, this.text, 0, text.length);
		this.textLength = text.length;

		// show bullets but no data
		this.setText("");
		for (int i = 0; i < text.length; i++) {
			// This calls EditText.append(CharSequence), not the byte overloads, so one bullet is
			// shown per byte.
			this.append(Character.toString('\u2022')); // Unicode Character "BULLET" (U+2022)
		}
	}

	public void getText(byte[] buffer) {
		// A shorter buffer receives only a prefix.
		final int len = Math.min(buffer.length, this.textLength);
		System.arraycopy(this.text, 0, buffer, 0, len);
	}

	public byte[] getTextAsByteArray() {
		byte[] result = new byte[this.textLength]; 
		this.getText(result);
		return result;
	}
	
	public int getTextLength() {
		return this.textLength;
	}

	public void append(byte b) {
		byte[] ba = new byte[1];
		ba[0] = b;
		this.append(ba);

		// ofuscate array
		RANDOM.nextBytes(ba);
	}

	public void append(byte[] text) {
		// expand mem
		if (this.textLength + text.length > this.text.length) {
			// setText then replaces the backing array with an exact-size copy, so the next append
			// grows it again.
			byte[] theText = new byte[this.textLength + text.length];
			System.arraycopy(this.text, 0, theText, 0, this.textLength);
			System.arraycopy(text, 0, theText, this.textLength, text.length);
			this.setText(theText);

			// ofuscate prev array
			RANDOM.nextBytes(theText);
		} else {
			System.arraycopy(text, 0, this.text, this.textLength, text.length);
			this.textLength += text.length;
			for (int i = 0; i < text.length; i++) {
				this.append(Character.toString('\u2022'));
			}
		}
	}

	public void clearText() {
		this.deleteText(this.textLength);
	}

	public void deleteText() {
		this.deleteText(1);
	}

	public void deleteText(int length) {
		// Bytes are removed from the end. A length above the content clears it all, and zero or a
		// negative length does nothing.
		final int len = Math.min(this.textLength, length);
		if (len > 0) {
			byte[] text = new byte[this.textLength - len];
			this.getText(text);
			this.setText(text);

			// ofuscate array
			RANDOM.nextBytes(text);
		}
	}
}
