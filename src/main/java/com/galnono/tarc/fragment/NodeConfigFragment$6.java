package com.galnono.tarc.fragment;

import android.view.View;

/**
 * Save button. Saves only when the form validates; runtime errors, including a node that has left
 * the network, go to handleError.
 */
class NodeConfigFragment$6 implements View.OnClickListener {
    final NodeConfigFragment fragment;

    NodeConfigFragment$6(NodeConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        try {
            if (fragment.validateForm()) {
                fragment.saveConfig();
            }
        } catch(RuntimeException ex) {
            fragment.handleError(ex);
        }
    }
}
