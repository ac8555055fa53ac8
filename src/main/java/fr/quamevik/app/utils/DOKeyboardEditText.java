package fr.quamevik.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The message field of the chat and comment screens, inflated from their layouts.
 */
public class DOKeyboardEditText extends EditText {

    public DOKeyboardEditText(Context context) {
        super(context);
    }

    public DOKeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DOKeyboardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
