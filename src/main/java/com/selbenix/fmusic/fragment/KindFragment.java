/*
 * Shows a grid of category tiles, one per entry of GlobalValues.f_division, and turns a tap into a
 * search on MainActivity's list screen. The adapter is created and filled once in initView, so the
 * visibility and resume hooks load nothing. A tap writes division, keyword and searchKey on
 * MainActivity according to GlobalValues.f_search_type, then switches to FRAGMENT_LIST, which
 * reads those fields to choose its request.
 */
package com.selbenix.fmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.selbenix.fmusic.R;
import com.selbenix.fmusic.activity.MainActivity;
import com.selbenix.fmusic.adapter.KindAdapter;
import com.selbenix.fmusic.common.GlobalValues;
import com.selbenix.fmusic.model.KindInfo;

import java.util.ArrayList;

public class KindFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    MainActivity m_Act;
    KindAdapter m_adapter;

    GridView gvList;

    public static KindFragment newInstance() {
        return new KindFragment();
    }

    /**
     * Tile backgrounds, reused in a cycle when there are more categories than drawables.
     */
    int[] backgrounds = {R.drawable.bg1,R.drawable.bg2,R.drawable.bg3,R.drawable.bg4,R.drawable.bg5,R.drawable.bg6,R.drawable.bg7,R.drawable.bg8,R.drawable.bg9,R.drawable.bg10};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View fragment = inflater.inflate(R.layout.fragment_kind, container, false);

        m_Act = (MainActivity) getActivity();
        initView(fragment);
        return fragment;
    }

    private void initView(View frg){

        gvList = frg.findViewById(R.id.lvList);

        m_adapter = new KindAdapter(m_Act , new ArrayList<KindInfo>());
        gvList.setAdapter(m_adapter);
        gvList.setOnItemClickListener(this);

        initData();
    }

    private void initData(){

        // Cleared first so that a repeated initData call does not duplicate tiles.
        m_adapter.clear();

        for(int i = 0 ;i <GlobalValues.f_division.length;i++){

            KindInfo info = new KindInfo();
            info.kind = GlobalValues.f_division[i];
            // The index modulo 10 wraps over the ten backgrounds, so category index 12 gets
            // backgrounds[2], which is bg3.
            info.background = backgrounds[i%backgrounds.length];

            m_adapter.add(info);
        }

        m_adapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser &&  isResumed())
        {
            onResume();  // Call the Fragment's onResume manually
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Nothing follows the visibility check, because the grid was already filled in initView.
        if (!getUserVisibleHint())
        {
            return;
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Only search types 2 and 1 react, and any other value ignores the tap. Type 2 searches by
        // the tapped category alone and clears keyword and searchKey, so ListFragment takes its
        // division branch.
        if(GlobalValues.f_search_type ==2) {
            // division search
            m_Act.division = m_adapter.getItem(position).kind;
            m_Act.keyword = "";
            m_Act.searchKey = "";

            m_Act.selectFrag("FRAGMENT_LIST");

        }else if(GlobalValues.f_search_type ==1) {
            //join search
            m_Act.division = "";
            // Type 1 clears division and joins the category and GlobalValues.f_keyword with '|'.
            // ListFragment titles the list with the part before '|' and searches YouTube with both
            // parts, so 'Jazz|piano' is searched as 'Jazz piano'.
            m_Act.keyword = m_adapter.getItem(position).kind + "|" +GlobalValues.f_keyword;
            m_Act.searchKey = "";
            m_Act.selectFrag("FRAGMENT_LIST");
        }
    }
}
