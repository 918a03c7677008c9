package com.galnono.tarc.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.galnono.tarc.R;

/**
 * Colours the symbol field while typing, using the same rule as validateForm. It only marks the
 * field; blocking the save is left to validateForm.
 */
class NodeConfigFragment$4 implements TextWatcher {
    final NodeConfigFragment fragment;

    NodeConfigFragment$4(NodeConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String input = editable.toString();
        View v = fragment.getView();
        if(v != null) {
            if (fragment.isValidCot(input)) {
                v.findViewById(R.id.etCoT).setBackgroundResource(R.color.darken_10);
            } else {
                v.findViewById(R.id.etCoT).setBackgroundResource(R.drawable.rectangle_edit_text_invalid);
            }
        }
    }
}
