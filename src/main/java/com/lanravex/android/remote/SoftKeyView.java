/*
 * Provides a focusable, text-editor view that raises the soft keyboard when tapped and forwards
 * what the keyboard produces to the RemoteActivity set via setActivity. The keyboard talks to a
 * single SoftKeyInputConnection that turns composing and commit callbacks into sendChar calls,
 * delete key events or text preview updates. The connection compares each new composing text with
 * the previous one to tell typing from deleting.
 */
package com.lanravex.android.remote;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SoftKeyView extends View {
    private static final Logger logger = Logger.getLogger(SoftKeyView.class);
    /**
     * Pairs ten Hangul jamo with the letter keys Q through P of the top row.
     */
    public static Map<String, Integer> keyCodes;
    static {
        keyCodes = new HashMap<>();
        // 그냥 매핑...
        keyCodes.put("ㅂ", KeyEvent.KEYCODE_Q);
        keyCodes.put("ㅈ", KeyEvent.KEYCODE_W);
        keyCodes.put("ㄷ", KeyEvent.KEYCODE_E);
        keyCodes.put("ㄱ", KeyEvent.KEYCODE_R);
        keyCodes.put("ㅅ", KeyEvent.KEYCODE_T);
        keyCodes.put("ㅛ", KeyEvent.KEYCODE_Y);
        keyCodes.put("ㅕ", KeyEvent.KEYCODE_U);
        keyCodes.put("ㅑ", KeyEvent.KEYCODE_I);
        keyCodes.put("ㅐ", KeyEvent.KEYCODE_O);
        keyCodes.put("ㅔ", KeyEvent.KEYCODE_P);
    }

    static Logger getLogger() { return logger; }

    SoftKeyInputConnection inputConnection;
    RemoteActivity activity;

    public class SoftKeyInputConnection extends BaseInputConnection {
        private SpannableStringBuilder editable;
        /**
         * matches() covers the whole text, so this is true when the text contains at least one
         * Hangul jamo or syllable anywhere.
         */
        Pattern hangulPattern = Pattern.compile(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*");
        /**
         * The previous composing text. A longer or equal new text counts as typing, a shorter one
         * as deleting, and commitText uses it to skip repeats.
         */
        CharSequence lastString = "";

        public SoftKeyInputConnection(View view) {
            super(view, true);
            editable = (SpannableStringBuilder) Editable.Factory.getInstance().newEditable("");
        }

        @Override
        public boolean beginBatchEdit() {
            logger.info("beginBatchEdit >> ");
            return super.beginBatchEdit();
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            logger.debug(">>>>>>>>>>> commitText >> [" + text + "] newCursorPosition:" + newCursorPosition + " lastString:[" + lastString + "]");
            // An empty commit sends nothing, and a commit equal to the last composing text is not
            // sent again, unless that text was Hangul, which composing only shows. lastString is
            // cleared either way, so the next composition starts fresh.
            if (text.length() != 0) {
                if (lastString.toString().equals(text.toString()) && !hangulPattern.matcher(text).matches())
                    logger.debug("skip.................................");
                else
                    activity.sendChar(text);
            }
            lastString = "";
            return false;
        }

        @Override
        public boolean endBatchEdit() {
            logger.info("endBatchEdit >> ");
            return super.endBatchEdit();
        }

        @Override
        public Editable getEditable() {
            return editable;
        }

        @Override
        public boolean setComposingText(final CharSequence text, final int newCursorPosition) {
            logger.info("setComposingText >> " + text + " newCursorPosition:" + newCursorPosition + " lastString:[" + lastString + "]");
            // For non-Hangul text, growth sends only the last character, e.g. "a" then "ab" sends
            // "b". A shrink, e.g. "ab" then "a", or an empty text sends a delete instead.
            if (!hangulPattern.matcher(text).matches()) {
                if (text.length() > 0 && lastString.length() <= text.length() ) {
                    // 입력
                    CharSequence newLast = text.subSequence(text.length() - 1, text.length());
                    activity.sendChar(newLast);
                } else {
                    // 삭제
                    int keysym = KeyMap.keys.get(65288).keysym;

                    try {
                        activity.canvas.inputHandlers.sendKeyEvent(keysym, 0, true);
                        activity.canvas.inputHandlers.sendKeyEvent(keysym, 0, false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Hangul text is not sent while composing; the preview is cleared and then
                // refreshed below with the full composing text.
                activity.showTextInput(null);
            }

            activity.showTextInput(text.toString());
            // Recorded for every composing update, Hangul included, so the next call and
            // commitText compare against it.
            lastString = text;
            return false;
        }
    }

    public SoftKeyView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        setFocusableInTouchMode(true);
        setFocusable(true);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
        logger.debug(">>>>>>>>>>>>>>>> SoftKeyView onCreateInputConnection " + outAttrs);

        outAttrs.actionLabel = null;
        outAttrs.label = "";
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening its own full-screen text editor
        // over the view.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE;
        // One connection is created lazily and reused, so lastString survives each time the
        // keyboard reconnects.
        if (inputConnection == null)
            inputConnection = new SoftKeyInputConnection(this);

        return inputConnection;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        super.onTouchEvent(event);

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP:
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                // The keyboard is requested only when the finger lifts, not on the first touch.
                inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_FORCED);
                break;
        }

        // Returns true for every action so this view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Must be called before any keyboard input arrives, since the connection calls the activity
     * directly; a non-RemoteActivity fails the cast.
     */
    public void setActivity(Activity activity) {
        this.activity = (RemoteActivity) activity;
    }
}
