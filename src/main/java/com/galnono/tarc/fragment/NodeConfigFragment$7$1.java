package com.galnono.tarc.fragment;

import android.app.Dialog;
import android.view.View;

/**
 * No button of the rekey dialog; closes it without submitting a request.
 */
class NodeConfigFragment$7$1 implements View.OnClickListener {
    final NodeConfigFragment$7 outer;
    final Dialog dialog;

    NodeConfigFragment$7$1(NodeConfigFragment$7 outer, Dialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
