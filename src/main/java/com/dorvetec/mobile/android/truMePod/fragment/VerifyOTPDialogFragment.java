package com.dorvetec.mobile.android.truMePod.fragment;

import android.net.Uri;

/**
 * Holds only the callback interface that ConferenceUserDetailsActivity implements.
 */
public class VerifyOTPDialogFragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
