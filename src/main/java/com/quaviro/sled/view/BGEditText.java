/*
 * An EditText that tells a BGEditTextListener when its context menu performs cut, copy or paste,
 * after the action has run.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 自定义EditText
 */
public class BGEditText extends EditText {
    /**
     * Optional; with none set, menu actions behave as in a plain EditText.
     */
    private BGEditTextListener editTextListener;

    public BGEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBGEditTextListener(BGEditTextListener editTextListener) {
        this.editTextListener = editTextListener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The default action runs first, so the listener sees the text and clipboard afterwards.
        // Its result is returned unchanged, and ids other than cut, copy and paste notify nothing.
        boolean consumed = super.onTextContextMenuItem(id);
        if (editTextListener != null) {
            switch (id) {
                case android.R.id.cut:
                    editTextListener.onTextCut();
                    break;
                case android.R.id.copy:
                    editTextListener.onTextCopy();
                    break;
                case android.R.id.paste:
                    editTextListener.onTextPaste();
                    break;
            }
        }
        return consumed;
    }

    public interface BGEditTextListener {
        public void onTextCut();
        public void onTextCopy();
        public void onTextPaste();
    }
}
