/*
 * Shows a two-button dialog asking whether to connect to the address carried in the launching
 * intent, and passes that address on if the user agrees. Yes either starts LoginActivity with the
 * address as an extra or, when the login screen is already open, sends a local broadcast carrying
 * it. The same extra key string is used for reading the address and for both outgoing intents.
 * Every way of closing the dialog finishes the activity through the dismiss listener, and
 * onCreateHook runs inside FaultBarrierActivity.onCreate, so runtime exceptions here reach
 * handleFault.
 */
package com.galnono.tarc.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnono.tarc.R;
import com.galnono.tarc.GalnoNoApplication;

public class AskToConnectActivity extends FaultBarrierActivity {
    @Override
    protected void onCreateHook(Bundle savedInstanceState) {
        //Intent containing IP address to connect to
        Intent intent = getIntent();
        // May be null if the extra is absent; it is forwarded unchanged either way.
        final String IPAddress = intent.getStringExtra("GalnoNoApplication:CONNECT.INTENT.IP.EXTRA");

        //Use the two-button dialog box
        final Dialog dialog = new Dialog(this, R.style.borderless_dialog);
        dialog.setContentView(R.layout.dialog_two_buttons);

        //Set title and text
        ((TextView)dialog.findViewById(R.id.tvTitle)).setText(R.string.dialog_connect_title);
        ((TextView)dialog.findViewById(R.id.tvText)).setText(R.string.dialog_connect_body);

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
                //If login activity hasn't started yet, start it with IP address extra
                if (!GalnoNoApplication.isLoginActivityOpen()) {
                    // The branch rests on GalnoNoApplication.isLoginActivityOpen; a login screen
                    // started here gets the address as a start extra.
                    Intent loginIntent = new Intent(AskToConnectActivity.this, LoginActivity.class);
                    loginIntent.putExtra("GalnoNoApplication:CONNECT.INTENT.IP.EXTRA", IPAddress);
                    startActivity(loginIntent);
                }
                //Otherwise send the connect request as a local broadcast
                else {
                    // A login screen that is already open is reached through a local broadcast,
                    // which stays inside this app's process.
                    Intent newIntent = new Intent("GalnoNoApplication:CONNECT.INTENT");
                    newIntent.putExtra("GalnoNoApplication:CONNECT.INTENT.IP.EXTRA", IPAddress);
                    LocalBroadcastManager.getInstance(AskToConnectActivity.this).sendBroadcast(newIntent);
                }

                //Close the dialog
                dialog.dismiss();
            }
        });

        // Finishing on dismiss, not in the button handlers, covers No, Yes and a cancel by the
        // back key alike, since a cancelled dialog is also dismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        dialog.show();
    }
}
