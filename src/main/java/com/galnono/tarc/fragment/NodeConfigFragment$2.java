package com.galnono.tarc.fragment;

import android.app.Dialog;
import android.view.View;

/**
 * No button of the reboot dialog; closes the dialog without sending anything.
 */
class NodeConfigFragment$2 implements android.view.View.OnClickListener {
    final NodeConfigFragment fragment;
    final Dialog dialog;

    NodeConfigFragment$2(NodeConfigFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
