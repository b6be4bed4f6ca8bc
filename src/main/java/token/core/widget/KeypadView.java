/*
 * Builds a keypad from a layout named by a view attribute, finds every Key view in that layout,
 * and wires each key to play an optional click sound on touch and to notify key-press listeners on
 * click. Keys are indexed by their integer code, so callers can enable or disable them by code,
 * while setEnabled without codes applies to all of them. Visibility changes made through show,
 * hide or setVisibility are reported to visibility listeners. KeyView and ImageKeyView read their
 * code from a styled attribute, and CharacterMap turns the ten digit codes into characters.
 */
package token.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import token.core.R;

public class KeypadView extends LinearLayout {

    /**
     * Digit codes run in order from 0 to 9, so a digit's code is KEYCODE_0 plus the digit: for
     * example 7 + 3 = 10, which is KEYCODE_3. CharacterMap relies on these values to return '0' to
     * '9'.
     */
    public static final int KEYCODE_0 = 7;
    public static final int KEYCODE_1 = 8;
    public static final int KEYCODE_2 = 9;
    public static final int KEYCODE_3 = 10;
    public static final int KEYCODE_4 = 11;
    public static final int KEYCODE_5 = 12;
    public static final int KEYCODE_6 = 13;
    public static final int KEYCODE_7 = 14;
    public static final int KEYCODE_8 = 15;
    public static final int KEYCODE_9 = 16;

    /**
     * These three codes have no entry in CharacterMap, so getValue returns null for them.
     */
    public static final int KEYCODE_DEL = 67;
    public static final int KEYCODE_ENTER = 66;
    public static final int KEYCODE_CLEAR = 28;

    /**
     * Add and remove are synchronized, and add skips duplicates, so a listener registered twice is
     * still notified once per event.
     */
    private List<OnKeyPressListener> onKeyPressListeners = new ArrayList<OnKeyPressListener>();
    private List<OnVisibilityChangeListener> onVisibilityChangeListeners = new ArrayList<OnVisibilityChangeListener>();
    /**
     * Maps each code to its key view and is filled once in the constructor. If two keys share a
     * code, the one found later replaces the earlier one here. Enabling by code then reaches only
     * that later key, though both keys still get listeners.
     */
    private Map<Integer, View> keys = new HashMap<Integer, View>();
    private View root;
    /**
     * False until setSoundEnabled is called. It is read on each touch, so a change applies to the
     * next press.
     */
    private boolean isSoundEnabled;

    public KeypadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.token_core_widget_KeypadView);
        // The layout attribute must be a layout resource. If it is absent, 0 is passed, which is
        // not a valid layout id, so inflation fails. With this keypad as root, the layout is
        // attached and the keypad itself is returned.
        root = inflater.inflate(typedArray.getResourceId(R.styleable.token_core_widget_KeypadView_layout, 0), this);
        typedArray.recycle();

        // Walks the whole inflated tree, so keys nested inside rows or other groups are found too.
        addKeys(root);
    }

    public KeypadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public synchronized void addOnKeyPressListener(OnKeyPressListener onKeyPressListener) {
        if (!onKeyPressListeners.contains(onKeyPressListener)) {
            onKeyPressListeners.add(onKeyPressListener);
        }
    }

    public synchronized void removeOnKeyPressListener(OnKeyPressListener onKeyPressListener) {
        onKeyPressListeners.remove(onKeyPressListener);
    }

    public synchronized void addOnVisibilityChangeListener(OnVisibilityChangeListener onVisibilityChangeListener) {
        if (!onVisibilityChangeListeners.contains(onVisibilityChangeListener)) {
            onVisibilityChangeListeners.add(onVisibilityChangeListener);
        }
    }

    public synchronized void removeOnVisibilityChangeListener(OnVisibilityChangeListener onVisibilityChangeListener) {
        onVisibilityChangeListeners.remove(onVisibilityChangeListener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enables or disables the container and then each registered key, since setting a parent
        // view's enabled state does not change its children.
        super.setEnabled(enabled);
        for (View key : keys.values()) {
            setEnabled(enabled, key);
        }
    }

    /**
     * Only keys with the given codes change, and codes with no registered key are skipped. For
     * example, setEnabled(false, KEYCODE_DEL, KEYCODE_ENTER) disables just those two keys, if
     * present, and leaves the digits alone.
     */
    public void setEnabled(boolean enabled, Integer... keyCodes) {
        for (Integer code : keyCodes) {
            if (keys.get(code) != null) {
                setEnabled(enabled, keys.get(code));
            }
        }
    }

    public boolean isSoundEnabled() {
        return isSoundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        isSoundEnabled = soundEnabled;
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void setVisibility(int visibility) {
        // Listeners receive the visibility read back after the change. They are called on every
        // call, even when the value did not change.
        super.setVisibility(visibility);
        for (OnVisibilityChangeListener onVisibilityChangeListener : onVisibilityChangeListeners) {
            onVisibilityChangeListener.onVisibilityChange(getVisibility());
        }
    }

    private void setEnabled(boolean enabled, View key) {
        key.setEnabled(enabled);
    }

    /**
     * Depth-first walk: a view is registered if it implements Key, and its children are then
     * visited whether or not it was a key, so a Key that is also a ViewGroup still has its
     * descendants scanned.
     */
    private void addKeys(View view) {
        if (view instanceof Key) {
            final Key key = (Key) view;
            keys.put(key.getCode(), view);
            view.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Sound plays on the press itself rather than on release, so it is heard even
                    // if the touch ends outside the key and no click follows.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isSoundEnabled) {
                            playKeySound();
                        }
                    }
                    // Returning false leaves the event unconsumed, so the button's own touch
                    // handling still runs; that handling produces the pressed state and the click
                    // that reaches the listener below.
                    return false;
                }
            });
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each listener gets the Key itself, from which it can read getCode and map
                    // the code with CharacterMap.
                    for (OnKeyPressListener onKeyPressListener : onKeyPressListeners) {
                        onKeyPressListener.onKeyPress(key);
                    }

                }
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = viewGroup.getChildAt(i);
                addKeys(child);
            }
        }
    }

    private void playKeySound() {
        AudioManager amanager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Plays the system key-click effect with a volume factor of 1.0.
        amanager.playSoundEffect(AudioManager.FX_KEY_CLICK, 1.0f);
    }

    /**
     * Any view implementing this becomes a keypad key when found in the inflated layout; its code
     * is the map key and the value listeners read.
     */
    public static interface Key {
        int getCode();
    }

    public interface OnKeyPressListener {
        void onKeyPress(Key key);
    }

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(int visibility);
    }

    public static class KeyView extends Button implements Key {

        /**
         * Stays -1 when the layout gives no code or gives it in an unsupported type.
         */
        private int mCode = -1;

        public KeyView(Context context) {
            this(context, null);
        }

        public KeyView(Context context, AttributeSet attrs) {
            this(context, attrs, android.R.attr.buttonStyle);
        }

        public KeyView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            // Only the Key styleable is read here; passing defStyle lets a theme style supply the
            // code.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.token_core_widget_Key, defStyle, 0);
            final int N = typedArray.getIndexCount();
            for (int i = 0; i < N; ++i) {
                int attr = typedArray.getIndex(i);
                switch (attr) {
                    case R.styleable.token_core_widget_Key_code:
                        final TypedValue codesValue = new TypedValue();
                        typedArray.getValue(attr, codesValue);
                        if (codesValue.type == TypedValue.TYPE_INT_DEC
                                || codesValue.type == TypedValue.TYPE_INT_HEX
                                || codesValue.type == TypedValue.TYPE_STRING) {
                            // For decimal or hex integers, data holds the value itself, so "0x10"
                            // and "16" both give 16; a string holds the number as text.
                            mCode = codesValue.type == TypedValue.TYPE_STRING
                                    ? Integer.parseInt(codesValue.string.toString()) : codesValue.data;
                        }
                        break;
                    default:
                        break;
                }
            }
            typedArray.recycle();
        }

        @Override
        public int getCode() {
            return mCode;
        }
    }

    public static class ImageKeyView extends ImageButton implements Key {

        /**
         * Stays -1 when the layout gives no code or gives it in an unsupported type.
         */
        private int mCode = -1;

        public ImageKeyView(Context context) {
            this(context, null);
        }

        public ImageKeyView(Context context, AttributeSet attrs) {
            this(context, attrs, android.R.attr.imageButtonStyle);
        }

        public ImageKeyView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.token_core_widget_Key, defStyle, 0);
            final int N = typedArray.getIndexCount();
            for (int i = 0; i < N; ++i) {
                int attr = typedArray.getIndex(i);
                switch (attr) {
                    case R.styleable.token_core_widget_Key_code:
                        final TypedValue codesValue = new TypedValue();
                        typedArray.getValue(attr, codesValue);
                        if (codesValue.type == TypedValue.TYPE_INT_DEC
                                || codesValue.type == TypedValue.TYPE_INT_HEX
                                || codesValue.type == TypedValue.TYPE_STRING) {
                            // For decimal or hex integer values, data holds the number itself, the
                            // same as in KeyView.
                            mCode = codesValue.data;
                        }
                        break;
                    default:
                        break;
                }
            }
            typedArray.recycle();
        }

        @Override
        public int getCode() {
            return mCode;
        }
    }

    public static class CharacterMap {

        private static final Map<Integer, Character> MAPPING = new HashMap<Integer, Character>();

        static {
            MAPPING.put(KEYCODE_0, '0');
            MAPPING.put(KEYCODE_1, '1');
            MAPPING.put(KEYCODE_2, '2');
            MAPPING.put(KEYCODE_3, '3');
            MAPPING.put(KEYCODE_4, '4');
            MAPPING.put(KEYCODE_5, '5');
            MAPPING.put(KEYCODE_6, '6');
            MAPPING.put(KEYCODE_7, '7');
            MAPPING.put(KEYCODE_8, '8');
            MAPPING.put(KEYCODE_9, '9');
        }

        /**
         * Returns null for any code without a digit, including the delete, enter and clear codes.
         */
        public static Character getValue(int code) {
            return MAPPING.get(code);
        }
    }

}
