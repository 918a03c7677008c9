package com.galnono.tarc.fragment;

import android.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;

import com.galnono.tarc.R;

/**
 * Opens the symbol chooser in place of this screen and adds it to the back stack, so Back returns
 * here. An invalid current symbol is passed as null, so the chooser starts with no preset.
 */
class NodeConfigFragment$5 implements View.OnClickListener {
    final NodeConfigFragment fragment;

    NodeConfigFragment$5(NodeConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        try {
            View v2 = fragment.getView();
            if (v2 != null) {
                String currentCotSymbol = ((EditText) v2.findViewById(R.id.etCoT)).getText().toString();
                if(!fragment.isValidCot(currentCotSymbol)) {
                    currentCotSymbol = null;
                }

                CoTFragment cotFardment = CoTFragment.newInstance(currentCotSymbol);
                FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
                transaction.replace(R.id.flContainer, cotFardment, "TARC-CoTFragment");
                transaction.addToBackStack("TARC-CoTFragment");
                transaction.commit();
            }
        } catch(RuntimeException ex) {
            fragment.handleError(ex);
        }
    }
}
