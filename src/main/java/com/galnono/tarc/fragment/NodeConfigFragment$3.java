package com.galnono.tarc.fragment;

import android.app.Dialog;
import android.view.View;

import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.model.Node;

/**
 * Yes button of the reboot dialog. Sends the update, shows the overlay once per pending update,
 * then closes the dialog.
 */
class NodeConfigFragment$3 implements android.view.View.OnClickListener {
    final NodeConfigFragment fragment;
    final Node node;
    final Node newNode;
    final Dialog dialog;

    NodeConfigFragment$3(NodeConfigFragment fragment, Node node, Node newNode, Dialog dialog) {
        this.fragment = fragment;
        this.node = node;
        this.newNode = newNode;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        GalnoNoApplication.getApi().updateConfiguration(node, newNode, fragment.commandResultListener);
        if (!fragment.mainActionDone) {
            ((MainActivity) fragment.getActivity()).showOverlay();
            fragment.mainActionDone = true;
        }
        dialog.dismiss();
    }
}
