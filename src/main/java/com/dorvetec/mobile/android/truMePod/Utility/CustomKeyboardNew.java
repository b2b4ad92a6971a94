package com.dorvetec.mobile.android.truMePod.Utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * On-screen number pad for OTPs: keys 1-9, Back, 0 and Next. The typed digits are kept in a
 * static buffer until clearValues. After each digit or Back the activity (the view's context) gets
 * onKeyboardClick(buffer, false); Next gives onKeyboardClick(buffer, true).
 */
public class CustomKeyboardNew extends LinearLayout implements View.OnClickListener {

    private static String value = "";

    public CustomKeyboardNew(Context context) {
        this(context, null);
    }

    public CustomKeyboardNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        MyCustomKeyboard.addKeys(this, MyCustomKeyboard.NEXT, this);
    }

    public static void clearValues() {
        value = "";
    }

    @Override
    public void onClick(View view) {
        String key = ((Button) view).getText().toString();
        boolean isNext = key.equals(MyCustomKeyboard.NEXT);
        if (!isNext) {
            value = MyCustomKeyboard.type(value, key);
        }
        if (getContext() instanceof KeyboardInterationListener) {
            ((KeyboardInterationListener) getContext()).onKeyboardClick(value, isNext);
        }
    }

    public interface KeyboardInterationListener {
        void onKeyboardClick(String value, boolean isNext);
    }
}
