/*
 * Lets the user pick a CoT symbol from a filtered list. handleActivityCreated parses the asset
 * into the adapter, fills both spinners, seeds them from the incoming symbol and attaches the
 * listeners. Every dimension change or search edit then reruns applyFilters, which runs the prefix
 * filter first and the text filter after it. The adapter field is shared by these callbacks and
 * stays null until setup has run, which applyFilters checks. A tap on a row builds the full symbol
 * and passes it to the hosting activity, which must implement GalnoNoCallback.
 */
package com.galnono.tarc.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnono.tarc.GalnoNoCallback;
import com.galnono.tarc.R;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import unnamed.CotDescriptionHandler;
import unnamed.CotSubtypeAdapter;
import unnamed.SpinnerAdapter;

/**
 * Symbol chooser. The list comes from assets/cot_types.xml, whose types hold "." in place of the
 * affiliation. The battle dimension spinner narrows the list by prefix, the search field by
 * description. A pick builds "a-<affiliation>-<rest of the type>", hands it to the activity and
 * returns to the previous screen.
 */
public class CoTFragment extends BaseFragment {

    private static final String TAG = "TARC-CoTFragment";

    /**
     * The label arrays run parallel to the letter strings: spinner position i maps to character i,
     * so Hostile at position 1 gives 'h'.
     */
    private static final String[] AFFILIATION_LABELS = {"Friend", "Hostile", "Neutral", "Unknown"};
    private static final String AFFILIATIONS = "fhnu";
    private static final String[] DIMENSION_LABELS = {"Ground", "Air", "Sea Surface", "Subsurface", "Space", "SOF"};
    /**
     * Sea Surface at position 2 maps to 'S', and SOF at position 5 maps to 'F'.
     */
    private static final String DIMENSIONS = "GASUPF";

    private CotSubtypeAdapter adapter;

    /**
     * A null symbol starts the chooser at Friend / Ground.
     */
    public static CoTFragment newInstance(String symbol) {
        // The symbol travels in the arguments bundle, and handleActivityCreated reads it back from
        // there.
        CoTFragment f = new CoTFragment();
        Bundle args = new Bundle();
        args.putString("symbol", symbol);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cot, container, false);
    }

    @Override
    protected void handleActivityCreated(Bundle savedInstanceState) {
        View v = getView();
        // Without a view nothing is set up, so adapter stays null and every later applyFilters
        // call returns early.
        if (v == null) {
            return;
        }
        CotDescriptionHandler handler = new CotDescriptionHandler();
        try {
            InputStream in = getActivity().getAssets().open("cot_types.xml");
            try {
                SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
            } finally {
                // Closed in finally, so the asset stream is released even when parsing throws.
                in.close();
            }
        } catch (Exception e) {
            // A parse or I/O error is only logged, and the adapter below is still built from
            // whatever the handler returns.
            Log.e(TAG, "Error", e);
        }
        adapter = new CotSubtypeAdapter(getActivity(), handler.getDescriptions());
        ListView lv = (ListView) v.findViewById(R.id.lvCotSubtypes);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(pickListener);

        int white = getResources().getColor(R.color.white);
        Spinner spAffiliation = (Spinner) v.findViewById(R.id.spAffiliation);
        spAffiliation.setAdapter(new SpinnerAdapter(getActivity(), R.layout.spinner_item, AFFILIATION_LABELS, white));
        Spinner spDimension = (Spinner) v.findViewById(R.id.spDimension);
        spDimension.setAdapter(new SpinnerAdapter(getActivity(), R.layout.spinner_item, DIMENSION_LABELS, white));

        String symbol = getArguments().getString("symbol");
        if (symbol != null) {
            ((TextView) v.findViewById(R.id.tvCoT)).setText(symbol);
            // For "a-h-G-U-C", character 2 is 'h', which selects Hostile. A letter not in
            // AFFILIATIONS gives -1, which max turns into 0, Friend.
            spAffiliation.setSelection(Math.max(0, AFFILIATIONS.indexOf(symbol.charAt(2))));
            // Character 4 is the dimension letter and is read only when it exists. For "a-f-G" it
            // is 'G', which selects Ground.
            if (symbol.length() > 4) {
                spDimension.setSelection(Math.max(0, DIMENSIONS.indexOf(symbol.charAt(4))));
            }
        }
        spDimension.setOnItemSelectedListener(dimensionListener);
        ((EditText) v.findViewById(R.id.etCotSearch)).addTextChangedListener(searchWatcher);
        // Called once directly, so the list starts out narrowed to the seeded dimension and the
        // current search text.
        applyFilters();
    }

    /**
     * The text filter narrows what is shown, so the dimension's set is restored first and the
     * search runs once that has been published.
     */
    private void applyFilters() {
        View v = getView();
        if (v == null || adapter == null) {
            return;
        }
        // getSelectedItemPosition returns -1 when nothing is selected, and Math.max below turns
        // that into 0, Ground.
        int dimension = ((Spinner) v.findViewById(R.id.spDimension)).getSelectedItemPosition();
        // Trimmed and lower-cased before filtering, so "  Tank " searches for "tank".
        final String search = ((EditText) v.findViewById(R.id.etCotSearch)).getText().toString().trim().toLowerCase();
        // The dimension is passed as a single-letter prefix: Air, at position 1, gives "A".
        adapter.getPrefixFilter().filter(String.valueOf(DIMENSIONS.charAt(Math.max(0, dimension))),
                new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        // An empty search leaves the prefix result as it is. The search text is
                        // captured at call time, and adapter is checked again because this
                        // callback runs later.
                        if (!search.isEmpty() && adapter != null) {
                            adapter.getTextFilter().filter(search);
                        }
                    }
                });
    }

    private AdapterView.OnItemSelectedListener dimensionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // A RuntimeException from filtering goes to handleError instead of escaping the
            // spinner callback.
            try {
                applyFilters();
            } catch (RuntimeException e) {
                handleError(e);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // Every edit reruns both filters from the start, so deleting characters widens the
                // list again.
                applyFilters();
            } catch (RuntimeException e) {
                handleError(e);
            }
        }
    };

    /**
     * The row shows the type after its "a-.-" prefix, which is joined to the chosen affiliation.
     */
    private AdapterView.OnItemClickListener pickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                View v = getView();
                if (v == null) {
                    return;
                }
                // -1, meaning no selection, is turned into 0 below, so the symbol falls back to
                // Friend.
                int affiliation = ((Spinner) v.findViewById(R.id.spAffiliation)).getSelectedItemPosition();
                String rest = ((TextView) view.findViewById(R.id.tvMatch)).getText().toString();
                // Hostile with the row text "G-U-C" gives "a-h-G-U-C".
                String symbol = "a-" + AFFILIATIONS.charAt(Math.max(0, affiliation)) + "-" + rest;
                ((GalnoNoCallback) getActivity()).onCotSymbolChosen(symbol);
                // Leaves the chooser only after the symbol has been delivered.
                getFragmentManager().popBackStack();
            } catch (RuntimeException e) {
                handleError(e);
            }
        }
    };
}
