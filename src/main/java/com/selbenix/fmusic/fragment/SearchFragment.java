/*
 * Turns a tap on the search button into a search request: onClick hands the trimmed text to the
 * hosting MainActivity through its public fields and asks it to show the list page. onCreateView
 * must run first so that etSearch is bound before any click.
 */
package com.selbenix.fmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.selbenix.fmusic.R;
import com.selbenix.fmusic.activity.MainActivity;

/**
 * Search page: the typed key is searched on the web service by the list page.
 */
public class SearchFragment extends Fragment implements View.OnClickListener {

    EditText etSearch;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_search, container, false);

        etSearch = fragment.findViewById(R.id.et_search);
        fragment.findViewById(R.id.btn_search).setOnClickListener(this);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        MainActivity act = (MainActivity) getActivity();
        // Clearing division and keyword first keeps an earlier category choice out of this search.
        act.division = "";
        act.keyword = "";
        // trim drops surrounding spaces, so "  rain " becomes "rain".
        act.searchKey = etSearch.getText().toString().trim();
        act.selectFrag("FRAGMENT_LIST");
    }
}
