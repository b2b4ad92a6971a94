/*
 * Parses a number string against a region and returns it only when it passes three checks in turn:
 * possible length, mobile or fixed-line-or-mobile type, and full validity. A parse error or any
 * failed check gives null.
 */
package com.dorvetec.mobile.android.truMePod.Utility;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneNumberUtility {
    public Phonenumber.PhoneNumber getValidPhoneNumber(String phoneNumber, String regionCode) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNum = null;

        try {
            phoneNum = phoneUtil.parse(phoneNumber, regionCode);

            if (phoneNum == null) {
                return null;
            }
        } catch (NumberParseException e) {
            return null;
        }

        if (!phoneUtil.isPossibleNumber(phoneNum)) {
            return null;
        }

        // Numbers typed purely as FIXED_LINE, or as any other type, are rejected here before the
        // validity check runs.
        if (!(phoneUtil.getNumberType(phoneNum) == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE || phoneUtil.getNumberType(phoneNum) == PhoneNumberUtil.PhoneNumberType.MOBILE)) {
            return null;
        }

        if(phoneUtil.isValidNumber(phoneNum)) {
            return phoneNum;
        }
        return null;
    }
}
