package com.dorvetec.mobile.android.truMePod.Utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * On-screen number pad for the admin PIN: keys 1-9, Back, 0 and Clear. The typed digits are kept
 * in a static buffer until clearValues. After each digit, Back or Clear the activity (the view's
 * context) gets onKeyboardClick(buffer, false). Back with nothing left to delete gives
 * onKeyboardClick("", true).
 */
public class CustomPinKeyboard extends LinearLayout implements View.OnClickListener {

    private static final String CLEAR = "Clear";

    private static String value = "";

    public CustomPinKeyboard(Context context) {
        this(context, null);
    }

    public CustomPinKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        MyCustomKeyboard.addKeys(this, CLEAR, this);
    }

    public static void clearValues() {
        value = "";
    }

    @Override
    public void onClick(View view) {
        String key = ((Button) view).getText().toString();
        boolean isBack = key.equals(MyCustomKeyboard.BACK) && value.isEmpty();
        value = key.equals(CLEAR) ? "" : MyCustomKeyboard.type(value, key);
        if (getContext() instanceof KeyboardInterationListener) {
            ((KeyboardInterationListener) getContext()).onKeyboardClick(value, isBack);
        }
    }

    public interface KeyboardInterationListener {
        void onKeyboardClick(String value, boolean isBack);
    }
}
