/*
 * Shows the saved favourite videos in a list, with a select-all toggle on iv_tab2 and a
 * play-selected button on iv_tab3. Whenever the fragment resumes while visible, fetchData reloads
 * the favourites from PrefHelper and builds a new FavorAdapter over that list. setUserVisibleHint
 * routes to onResume, so becoming visible while already resumed also triggers the reload. The
 * adapter's selection callback keeps iv_tab2 selected only while every row is selected. onClick
 * reads and clears the same isSelected flags on the shared m_arrList before handing the chosen
 * videos to MainActivity.moveToDetail.
 */
package com.selbenix.fmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.selbenix.fmusic.R;
import com.selbenix.fmusic.activity.MainActivity;
import com.selbenix.fmusic.adapter.FavorAdapter;
import com.selbenix.fmusic.common.PrefHelper;
import com.selbenix.fmusic.model.YoutubeVideoInfo;

import java.util.ArrayList;

public class FavorFragment extends Fragment implements View.OnClickListener {

    /**
     * Rebuilt on every fetchData call and null until the first visible resume, which the iv_tab2
     * handler checks for.
     */
    public FavorAdapter m_adapter;
    MainActivity m_Act;

    ImageView ivTab2 , ivTab3;

    /**
     * Shared between the adapter and the click handlers. fetchData replaces the reference with the
     * loaded list, so the adapter built right after it works on that same list object.
     */
    ArrayList<YoutubeVideoInfo> m_arrList = new ArrayList<>();

    ListView lvList;

    public static FavorFragment newInstance() {
        return new FavorFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_favor, container, false);
        // The cast requires the host to be MainActivity, whose m_bAdver flag and moveToDetail are
        // used later.
        m_Act = (MainActivity) getActivity();

        initView(fragment);

        return fragment;
    }

    private void initView(View frg){

        ivTab2 = frg.findViewById(R.id.iv_tab2);
        ivTab3 = frg.findViewById(R.id.iv_tab3);

        ivTab2.setOnClickListener(this);
        ivTab3.setOnClickListener(this);

        // No adapter is set here, so the list stays empty until fetchData runs from onResume.
        lvList = frg.findViewById(R.id.lvList);
    }

    public void fetchData(){

        m_arrList.clear();
        m_arrList = PrefHelper.loadFavoredVideos();

        m_adapter = new FavorAdapter(m_Act, m_Act.m_bAdver, m_arrList, new FavorAdapter.OnItemListener() {
            @Override
            public void onItemFavored(int pos) {
                // pos indexes m_arrList, the list the adapter was built over, so the unfavoured
                // row is removed through the adapter.
                m_adapter.remove(m_arrList.get(pos));
            }

            @Override
            public void onItemSelected(int pos) {

                // The first unselected row turns iv_tab2 off and returns. An empty list skips the
                // loop and marks iv_tab2 selected.
                for(int i = 0 ;i < m_arrList.size(); i++){

                    if(!m_arrList.get(i).isSelected) {

                        ivTab2.setSelected(false);
                        return;
                    }
                }

                ivTab2.setSelected(true);
            }
        });
        lvList.setAdapter(m_adapter);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        // The reload is forced only when the fragment is both visible and already resumed;
        // otherwise the lifecycle's own onResume call reaches fetchData.
        if (isVisibleToUser &&  isResumed())
        {
            onResume();  // Call the Fragment's onResume manually
        }

    }

    @Override
    public void onResume() {

        super.onResume();

        // A resumed but hidden fragment skips the reload, so only the visible one reads the
        // preferences.
        if (!getUserVisibleHint())
        {
            return;
        }

        fetchData();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.iv_tab2: {

                // Ignored when there are no rows or fetchData has not yet built an adapter.
                if (m_arrList.size() > 0 && m_adapter != null) {

                    // Toggles the select-all state and copies it onto every row, so with three
                    // rows all three become selected when it turns on.
                    ivTab2.setSelected(!ivTab2.isSelected());

                    for (int i = 0; i < m_arrList.size(); i++)
                        m_arrList.get(i).isSelected = ivTab2.isSelected();

                    m_adapter.notifyDataSetChanged();
                }
            }
            break;
            case R.id.iv_tab3: {

                ArrayList<YoutubeVideoInfo> arrListPlay = new ArrayList<>();
                // Collects the selected rows in list order and clears their flags, so the
                // selection is reset once playback starts.
                for(int i = 0; i<m_arrList.size(); i++)
                {
                    if(m_arrList.get(i).isSelected)
                    {
                        arrListPlay.add(m_arrList.get(i));
                        m_arrList.get(i).isSelected = false;
                    }
                }
                // Nothing happens when no row was selected; otherwise the tab is unselected, the
                // rows are redrawn and playback starts at index 0 of the chosen videos.
                if(arrListPlay.size() >0)
                {
                    ivTab2.setSelected(false);
                    m_adapter.notifyDataSetChanged();
                    m_Act.moveToDetail(arrListPlay,0);
                }
            }
            break;
        }
    }


}
