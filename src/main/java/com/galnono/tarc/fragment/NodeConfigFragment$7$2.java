package com.galnono.tarc.fragment;

import android.app.Dialog;
import android.view.View;

import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.model.Node;

import unnamed.KeyPetitionModel;

/**
 * Yes button of the rekey dialog. Submits a key petition for the node's unit id, then closes the
 * dialog.
 */
class NodeConfigFragment$7$2 implements View.OnClickListener {
    final NodeConfigFragment$7 outer;
    final Node node;
    final Dialog dialog;

    NodeConfigFragment$7$2(NodeConfigFragment$7 outer, Node node, Dialog dialog) {
        this.outer = outer;
        this.node = node;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        ((GalnoNoApplication) outer.fragment.getActivity().getApplication()).getGalnoNoService().sendKeyPetition(new KeyPetitionModel(node.getUnitId()));
        dialog.dismiss();
    }
}
