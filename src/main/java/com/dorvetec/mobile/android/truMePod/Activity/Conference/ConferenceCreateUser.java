/*
 * Shows the conference create-user layout and nothing more; the activity has no fields, listeners
 * or server calls of its own.
 */
package com.dorvetec.mobile.android.truMePod.Activity.Conference;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvetec.mobile.android.truMePod.R;

public class ConferenceCreateUser extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_create_user);
    }
}
