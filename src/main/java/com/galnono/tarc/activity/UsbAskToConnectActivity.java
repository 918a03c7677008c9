/*
 * Asks whether to connect over USB, choosing the body text by a simple check for root access, and
 * starts LoginActivity if the user agrees. When GalnoNoApplication reports the main activity is
 * not open, it finishes at once and shows nothing. Unlike the network dialog, Yes passes no
 * address to LoginActivity. Closing the dialog by either button or by cancelling finishes the
 * activity through the dismiss listener.
 */
package com.galnono.tarc.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnono.tarc.R;
import com.galnono.tarc.GalnoNoApplication;

import java.io.File;

public class UsbAskToConnectActivity extends FaultBarrierActivity {

    /**
     * isRooted
     * It returns true if the user has root access to the device
     */
    private boolean isRooted() {
        // get from build info
        String buildTags = Build.TAGS;
        // Either of two signs counts as root: build tags containing "test-keys", or the file
        // checked below existing.
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }

        // check if /system/app/Superuser.apk is present
        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Throwable e1) {
                // An error while checking the file is logged and the method goes on to report not
                // rooted.
                Log.e("TARC-UsbAskToConnectAct", "Error", e1);
        }
        return false;
    }

    @Override
    protected void onCreateHook(Bundle savedInstanceState) {

        // Returning right after finish keeps the dialog from being built, so the activity closes
        // without showing anything.
        if(!GalnoNoApplication.isMainActivityOpen()) {
            finish();
            return;
        }

        //Use the two-button dialog box
        final Dialog dialog = new Dialog(this, R.style.borderless_dialog);
        dialog.setContentView(R.layout.dialog_two_buttons);

        //Set title and text
        ((TextView)dialog.findViewById(R.id.tvTitle)).setText(R.string.dialog_connect_title);
        TextView tvText = (TextView)dialog.findViewById(R.id.tvText);
        // Rooted and non-rooted devices get different body text; the buttons behave the same
        // either way.
        if (isRooted()
                ){
            tvText.setText(R.string.dialog_connect_body_usb);
        } else {
            tvText.setText(R.string.dialog_connect_body_usb_no_root);
        }


        //Change button text to No
        Button btnNo = (Button)dialog.findViewById(R.id.btnCancel);
        btnNo.setText(R.string.dialog_connect_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        //Change button text to Yes
        Button btnYes = (Button)dialog.findViewById(R.id.btnOk);
        btnYes.setText(R.string.dialog_connect_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No extra is added, so LoginActivity receives no address from here.
                Intent loginIntent = new Intent(UsbAskToConnectActivity.this, LoginActivity.class);
                startActivity(loginIntent);

                //Close the dialog
                dialog.dismiss();
            }
        });

        // Finishes the activity whichever way the dialog closes, including a cancel by the back
        // key.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        dialog.show();
    }
}
