/*
 * Static helpers for modal dialogs. They build a two-button confirm from a custom layout that
 * reports the choice back to the calling context, a plain Ok dialog, a success/failure dialog that
 * closes after 2 s, and a message that closes after 3 s. The confirm and auto-close dialogs are
 * stored in the static alertDialog field, which holds only the latest one; dismissDialog and
 * createAutoCloseAlert act on that field.
 */
package com.dorvetec.mobile.android.truMePod.Utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvetec.mobile.android.truMePod.R;

public class AlertDialogBuilderUtility {

    /**
     * Most recent dialog from createAlert or createAutoCloseAlert; older ones are no longer
     * reachable through it.
     */
    private static AlertDialog alertDialog=null;

    public static void createAlert(final Context context,String title,String message,String yesTitle,String noTitle,final String tag){
        // The context must implement AlertDialogResponseListener; otherwise the cast throws before
        // any view is built.
        final AlertDialogResponseListener alertDialogResponseListener=(AlertDialogResponseListener)context;

        final LayoutInflater inflater = (LayoutInflater)   context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = inflater.inflate(R.layout.hide_done_confirm_layout, null);

        final TextView t1 = (TextView) alertLayout.findViewById(R.id.hide_done_title);
        final TextView t2 = (TextView) alertLayout.findViewById(R.id.hide_done_message);

        final TextView t3 = (TextView) alertLayout.findViewById(R.id.hide_done_no);
        final TextView t4 = (TextView) alertLayout.findViewById(R.id.hide_done_yes);


        // A null or empty noTitle hides the "no" button, leaving only "yes"; its text is still set
        // but never shown.
        if(noTitle==null)
            t3.setVisibility(View.GONE);

        if(noTitle!=null) {
            if (noTitle.equalsIgnoreCase(""))
                t3.setVisibility(View.GONE);
        }
        t1.setText(title);
        t2.setText(message);
        t3.setText("  "+noTitle+"  ");
        t4.setText("  "+yesTitle+"  ");

        // Not cancelable, so back or an outside touch won't close it; only the two buttons do.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(alertLayout)
                .setCancelable(false)
                .show();
        alertDialog = dialog;

        t3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss and receives the caller's tag, so one activity
                // can tell several alerts apart.
                alertDialogResponseListener.onReceiveAlertResponse(false,tag);
                dialog.dismiss();
            }
        });

        t4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogResponseListener.onReceiveAlertResponse(true,tag);
                dialog.dismiss();
            }
        });


    }

    public static void dismissDialog(){
        if(alertDialog != null){
            alertDialog.dismiss();
        }
    }

    /**
     * This dialog is not stored in alertDialog, so dismissDialog never closes it.
     */
    public static void createAlertDialog(Context context,String title,String message){
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
    /**
     * Shows a tick or a cross depending on isSuccess and closes itself after 2000 ms on the main
     * looper; it is not stored in alertDialog.
     */
    public static void showCustomSuccessDialog(final Context context, String message, boolean isSuccess){
        final Dialog dialog=new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.success_alert_dialog);
        TextView tvTitle=(TextView)dialog.findViewById(R.id.tv_success_title);
        ImageView ivTick=(ImageView)dialog.findViewById(R.id.iv_success_tick);


        if(isSuccess){
            ivTick.setBackground(context.getResources().getDrawable(R.drawable.check_circle_outline));
        }else {
            ivTick.setBackground(context.getResources().getDrawable(R.drawable.close));
        }
        tvTitle.setText(message);

        final Button ok=(Button)dialog.findViewById(R.id.btn_success_alert_ok);


        dialog.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        },2000);


    }

    /**
     * Any showing stored dialog is closed first, then this one replaces it in the field. The 3000
     * ms timer closes this exact dialog even if a newer one has taken its place in the field.
     */
    public static void createAutoCloseAlert(Context context,String message){
        if(alertDialog!=null) {
            if (alertDialog.isShowing())
                alertDialog.dismiss();

        }
        final LayoutInflater inflater = (LayoutInflater)   context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = inflater.inflate(R.layout.auto_close_alert_layout, null);

        final TextView t1 = (TextView) alertLayout.findViewById(R.id.tv_alert_message);

        t1.setText(message);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(alertLayout)
                .setCancelable(false)
                .show();
        alertDialog = dialog;

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {


                dialog.dismiss();
            }
        },3000);

    }

    public interface CustomDialogInterface{
        void onClickCustomDialogOk();
    }
    /**
     * Receives true for the "yes" view and false for "no", together with the tag passed to
     * createAlert.
     */
    public interface AlertDialogResponseListener{
        void onReceiveAlertResponse(boolean isYesPressed,String tag);
    }
}
