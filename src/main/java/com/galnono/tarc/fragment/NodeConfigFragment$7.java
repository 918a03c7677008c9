package com.galnono.tarc.fragment;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.tarc.R;
import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.model.Node;

/**
 * Asks for confirmation before requesting a rekey. A node that has left the network gets a toast
 * instead of the dialog. If the toast throws IllegalStateException because the fragment is
 * detached, that is only logged; other runtime errors go to handleError.
 */
class NodeConfigFragment$7 implements View.OnClickListener {
    final NodeConfigFragment fragment;

    NodeConfigFragment$7(NodeConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        try {
            Node node = GalnoNoApplication.getNode(fragment.nodeId);
            if(!node.isDeleted()) {
                Dialog dialog = new Dialog(fragment.getActivity(), R.style.borderless_dialog);
                dialog.setContentView(R.layout.dialog_two_buttons);
                ((TextView) dialog.findViewById(R.id.tvTitle)).setText("Request COMSEC?");
                ((TextView) dialog.findViewById(R.id.tvText)).setText("Rekey this Node?");
                Button btnNo = (Button) dialog.findViewById(R.id.btnCancel);
                btnNo.setText(fragment.getString(R.string.no));
                btnNo.setOnClickListener(new NodeConfigFragment$7$1(this, dialog));

                Button btnYes = (Button) dialog.findViewById(R.id.btnOk);
                btnYes.setText(fragment.getString(R.string.yes));
                btnYes.setOnClickListener(new NodeConfigFragment$7$2(this, node, dialog));

                dialog.show();
            } else {
                try {
                    Toast.makeText(fragment.getActivity(), R.string.error_accessing_node, Toast.LENGTH_LONG).show();
                } catch(IllegalStateException ex) {
                    //Unexpected
                    Log.e("TARC-NodeConfigFrag", "Error - disconnect from activity? ignoring." + ex);
                }
            }
        } catch(RuntimeException ex) {
            fragment.handleError(ex);
        }
    }
}
