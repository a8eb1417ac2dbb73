package com.rilixtech;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the country-code picker library, which is not served here. SignupActivity only
 * looks it up in its layout, so it is a plain text view showing the code the layout gives.
 */
public class CountryCodePicker extends TextView {

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
