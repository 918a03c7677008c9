package com.galnono.tarc.fragment;

import android.view.View;
import android.widget.CompoundButton;

import com.galnono.tarc.R;

//Command Node checkbox
class NodeConfigFragment$1 implements CompoundButton.OnCheckedChangeListener {
    final NodeConfigFragment fragment;
    final View view;

    NodeConfigFragment$1(NodeConfigFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    /**
     * Shows the priority spinner only while the box is checked; INVISIBLE keeps its space so the
     * form does not jump.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            view.findViewById(R.id.spCommandNode).setVisibility(View.VISIBLE);
        } else view.findViewById(R.id.spCommandNode).setVisibility(View.INVISIBLE);
    }
}
