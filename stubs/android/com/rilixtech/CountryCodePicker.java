// Stand-in for com.rilixtech.CountryCodePicker (the CountryCodePicker library of rilixtech),
// which no registry here serves. Its countries and dialling codes come from libphonenumber.
package com.rilixtech;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A spinner of the regions libphonenumber supports, each shown as "+code region". The default
 * country is the device locale's region, or IN when that is not a supported region, until the
 * caller sets another with setDefaultCountryUsingNameCode.
 */
public class CountryCodePicker extends Spinner {

    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    private final List<String> regions = new ArrayList<>(phoneNumberUtil.getSupportedRegions());
    private String defaultNameCode;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        Collections.sort(regions);
        List<String> labels = new ArrayList<>();
        for (String region : regions) {
            labels.add("+" + phoneNumberUtil.getCountryCodeForRegion(region) + " " + region);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
        defaultNameCode = regions.contains(Locale.getDefault().getCountry())
                ? Locale.getDefault().getCountry() : "IN";
        resetToDefaultCountry();
    }

    /** The dialling code of the selected country, digits only, e.g. "91". */
    public String getSelectedCountryCode() {
        return String.valueOf(phoneNumberUtil.getCountryCodeForRegion(getSelectedCountryNameCode()));
    }

    /** The region code of the selected country, e.g. "IN". */
    public String getSelectedCountryNameCode() {
        return regions.get(getSelectedItemPosition());
    }

    public void setDefaultCountryUsingNameCode(String nameCode) {
        if (regions.contains(nameCode.toUpperCase(Locale.ROOT))) {
            defaultNameCode = nameCode.toUpperCase(Locale.ROOT);
        }
    }

    public void resetToDefaultCountry() {
        setSelection(regions.indexOf(defaultNameCode));
    }

    /** Selects the main country of a dialling code, e.g. US for 1. Unknown codes are ignored. */
    public void setCountryForPhoneCode(int phoneCode) {
        int index = regions.indexOf(phoneNumberUtil.getRegionCodeForCountryCode(phoneCode));
        if (index >= 0) {
            setSelection(index);
        }
    }
}
