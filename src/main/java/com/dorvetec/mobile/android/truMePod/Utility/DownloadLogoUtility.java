/*
 * Declares an empty utility class with no fields or methods.
 */
package com.dorvetec.mobile.android.truMePod.Utility;

public class DownloadLogoUtility {
}
