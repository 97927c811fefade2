/*
 * Six-cell code entry: each cell takes one character from a numeric keyboard, a filled cell moves
 * focus to the next, and after every edit the cells' text is joined in order and passed to the
 * listener.
 */
package com.example.a13724.ztrj.linearlayout;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 验证码输入框：一排6个格子，每格一个字符，输入后跳到下一格，每次内容变化都把已填的内容回调给onComplete
 */
public class VerficationCodeInput extends LinearLayout {
    private static final int BOX_COUNT = 6;
    private final EditText[] boxes = new EditText[BOX_COUNT];
    private OnCompleteListener listener;

    public interface OnCompleteListener {
        void onComplete(String content);
    }

    public VerficationCodeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < BOX_COUNT; i++) {
            final int index = i;
            EditText box = new EditText(context);
            box.setGravity(Gravity.CENTER);
            box.setInputType(InputType.TYPE_CLASS_NUMBER);
            // A length filter of 1 means each cell holds at most one character, so the joined text
            // is at most six characters long.
            box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Focus only moves forward: the last cell (index 5) has no next cell, and
                    // clearing a cell does not move focus back.
                    if (s.length() == 1 && index < BOX_COUNT - 1) {
                        boxes[index + 1].requestFocus();
                    }
                    // This also runs on deletions, so the listener sees partial text: with cells
                    // "1" and "2" filled it gets "12", and after the first cell is cleared it gets
                    // "2".
                    reportContent();
                }
            });
            boxes[i] = box;
            // A width of 0 with a weight of 1 gives the six cells equal shares of the row.
            addView(box, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    private void reportContent() {
        StringBuilder content = new StringBuilder();
        for (EditText box : boxes) {
            content.append(box.getText());
        }
        if (listener != null) {
            listener.onComplete(content.toString());
        }
    }
}
