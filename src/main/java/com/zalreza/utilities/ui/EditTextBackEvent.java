package com.zalreza.utilities.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * An EditText that tells its listener when the back key closes the keyboard over it.
 */
public class EditTextBackEvent extends AppCompatEditText {
    public interface KeyboardDismissedListener {
        void onKeyboardDismissed(EditTextBackEvent ctrl, String text);
    }

    private KeyboardDismissedListener mListener = null;

    public EditTextBackEvent(Context context) {
        super(context);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setKeyboardDismissedListener(KeyboardDismissedListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mListener != null) {
            mListener.onKeyboardDismissed(this, getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
