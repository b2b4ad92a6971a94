/*
 * Shows a non-cancellable progress dialog with a message, either plain or with a Cancel button
 * that reports back through ProgressDialogListener. The two dialogs are held in separate static
 * fields, so show pairs with dismiss and showWithCancel pairs with dismissCancel. Each show call
 * replaces the stored reference rather than dismissing an earlier dialog.
 */
package com.dorvetec.mobile.android.truMePod.Utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorvetec.mobile.android.truMePod.R;

public class ProgressDialogUtility {
    private static AlertDialog progressDialog = null;
    private static AlertDialog progressDialogCanel = null;

    public static void show(Context context, String msg) {
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflator.inflate(R.layout.progress_utility_layout, null);
        final TextView progressText = view.findViewById(R.id.progress_util_tv);
        progressText.setText(msg);

        try {
            // If building or showing throws, the exception is printed and the field keeps its
            // earlier value.
            progressDialog = new AlertDialog.Builder(context).setCancelable(false).setView(view).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dismiss() {
        try {
            // Does nothing when no dialog was shown or it is already gone; the field is not
            // cleared afterwards.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dismissCancel() {
        try {
            if (progressDialogCanel != null && progressDialogCanel.isShowing()) {
                progressDialogCanel.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showWithCancel(Context context, String msg, final ProgressDialogUtility.ProgressDialogListener listener, final String type) {
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflator.inflate(R.layout.progress_utility_layout, null);
        final TextView progressText = view.findViewById(R.id.progress_util_tv);
        progressText.setText(msg);

        try {
            progressDialogCanel = new AlertDialog.Builder(context).setCancelable(false).setView(view).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener receives the type string before the dialog closes; listener
                    // must be non-null or the click throws.
                    listener.onClickCancelDialog(type);
                    progressDialogCanel.dismiss();
                }
            }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops only the plain dialog's reference without dismissing it; the cancel dialog's reference
     * is left untouched.
     */
    public static void clearDialog() {
        progressDialog = null;
    }

    public interface ProgressDialogListener {
        void onClickCancelDialog(String type);
    }
}
