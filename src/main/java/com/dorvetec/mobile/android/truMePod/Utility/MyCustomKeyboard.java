package com.dorvetec.mobile.android.truMePod.Utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * On-screen number pad for mobile numbers: keys 1-9, Back, 0 and Next. The typed digits are kept
 * in a static buffer, so every instance shares them until clearValues. After each digit or Back
 * the activity gets the whole buffer through KeyboardInteractionListener.onKeyboardClick; Next
 * calls KeyboardInterationListener.onKeyboardNextClick. The activity is the view's context.
 */
public class MyCustomKeyboard extends LinearLayout implements View.OnClickListener {

    static final String BACK = "Back";
    static final String NEXT = "Next";

    private static String value = "";

    public MyCustomKeyboard(Context context) {
        this(context, null);
    }

    public MyCustomKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        addKeys(this, NEXT, this);
    }

    public static void clearValues() {
        value = "";
    }

    @Override
    public void onClick(View view) {
        String key = ((Button) view).getText().toString();
        Context context = getContext();
        if (key.equals(NEXT)) {
            if (context instanceof KeyboardInterationListener) {
                ((KeyboardInterationListener) context).onKeyboardNextClick();
            }
            return;
        }
        value = type(value, key);
        if (context instanceof KeyboardInteractionListener) {
            ((KeyboardInteractionListener) context).onKeyboardClick(value);
        }
    }

    /**
     * Lays out the keys of the keyboards in four rows of three: 1-9, Back, 0 and lastKey.
     */
    static void addKeys(LinearLayout keyboard, String lastKey, View.OnClickListener listener) {
        keyboard.setOrientation(VERTICAL);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", BACK, "0", lastKey};
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(keyboard.getContext());
                keyboard.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT, 1));
            }
            Button button = new Button(keyboard.getContext());
            button.setText(keys[i]);
            button.setOnClickListener(listener);
            row.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    /**
     * The buffer after a digit key (appended) or Back (last digit removed, if any).
     */
    static String type(String value, String key) {
        if (!key.equals(BACK)) {
            return value + key;
        }
        return value.isEmpty() ? value : value.substring(0, value.length() - 1);
    }

    public interface KeyboardInterationListener {
        void onKeyboardNextClick();
    }

    public interface KeyboardInteractionListener {
        void onKeyboardClick(String value);
    }
}
