/*
 * Shows a paged list of videos for the category, keyword or search key held by MainActivity, and
 * lets the user select rows and play them. getVideoByDivision and listFromServer ask the app
 * server through HttpRequestHelper for video ids, while listFromYoutube asks the YouTube search
 * API. Each of them passes a comma-joined id string to videoDetail, off the UI thread, which
 * fetches the details and appends rows on the UI thread. m_bLockListView is set before a request
 * starts and cleared in its completion and error handlers. onScroll combines it with the page
 * counters and nextPageToken to request another page only near the end of the list.
 */
package com.selbenix.fmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selbenix.fmusic.R;
import com.selbenix.fmusic.activity.MainActivity;
import com.selbenix.fmusic.adapter.FavorAdapter;
import com.selbenix.fmusic.common.GlobalValues;
import com.selbenix.fmusic.common.PrefHelper;
import com.selbenix.fmusic.common.Util;
import com.selbenix.fmusic.model.YoutubeVideoInfo;
import com.selbenix.fmusic.network.HttpRequestHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener {

    public FavorAdapter m_adapter;
    MainActivity m_Act;

    TextView tvTitle;
    ImageView ivTab2 , ivTab3;

    /**
     * Rows only accumulate here: detail responses append to the list, and getVideoByKeyword clears
     * it when a new search starts.
     */
    ArrayList<YoutubeVideoInfo> m_arrList = new ArrayList<>();

    ListView lvList;

    public static ListFragment newInstance() {
        return new ListFragment();
    }

    /**
     * Paging state for division requests. Pages hold 50 videos, so page 2 is requested only while
     * 50 is below m_nTotal.
     */
    int m_nPage = 1;
    int m_nTotal = 0;
    /**
     * True while a request is in flight; onScroll starts no further page until it is cleared.
     */
    boolean m_bLockListView = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_list, container, false);
        m_Act = (MainActivity) getActivity();

        initView(fragment);

        return fragment;
    }

    private void initView(View frg){


        frg.findViewById(R.id.iv_back).setOnClickListener(this);
        frg.findViewById(R.id.tv_find).setOnClickListener(this);

        tvTitle = frg.findViewById(R.id.tv_title);


        lvList = frg.findViewById(R.id.lvList);
        lvList.setOnScrollListener(this);



        // onItemFavored is empty here, so un-favouring a row leaves this list unchanged.
        m_adapter = new FavorAdapter(m_Act, m_Act.m_bAdver, m_arrList, new FavorAdapter.OnItemListener() {
            @Override
            public void onItemFavored(int pos) {

            }

            @Override
            public void onItemSelected(int pos) {

                // iv_tab2 shows whether all rows are selected, and the first unselected row clears
                // it.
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


        ivTab2 = frg.findViewById(R.id.iv_tab2);
        ivTab3 = frg.findViewById(R.id.iv_tab3);

        ivTab2.setOnClickListener(this);
        ivTab3.setOnClickListener(this);


        // division takes precedence over keyword and searchKey. When all three are empty no
        // request is made and the list stays empty.
        if(!m_Act.division.isEmpty()){

            getVideoByDivision();

        }else if(!m_Act.keyword.isEmpty() || !m_Act.searchKey.isEmpty()) {
            getVideoByKeyword();
        }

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

        if (!getUserVisibleHint())
        {
            return;
        }
    }

    private void getVideoByDivision() {

        tvTitle.setText(m_Act.division);
        // Paging is locked before the request. The handlers below clear the lock either directly
        // or, once ids are found, at the end of videoDetail.
        m_bLockListView = true;
        m_Act.showProgress();

        /***********API CALL : get video list by division ***********/
        HttpRequestHelper httpRequestHelper = HttpRequestHelper.getInstance();
        httpRequestHelper.init(m_Act, new HttpRequestHelper.OnParseResponseListener() {

            @Override
            public void onSuccessResponse(final JSONObject jsonObject) throws JSONException {
                m_Act.hideProgress();
                try {

                    int retcode = jsonObject.getInt("retcode");
                    String retmsg = jsonObject.getString("retmsg");

                    if (retcode == 0) {

                        // total_count is the bound that onScroll compares with m_nPage * 50.
                        m_nTotal = jsonObject.getJSONObject("retdata").getInt("total_count");

                        JSONArray jsonArray = jsonObject.getJSONObject("retdata").getJSONArray("video");

                        String sKey = "";
                        for (int i = 0; i < jsonArray.length(); i++) {

                            String f_link = jsonArray.getJSONObject(i).getString("f_link");
                            String f_division = jsonArray.getJSONObject(i).getString("f_division");

                            // The video id is the last path segment of f_link, so a link ending in
                            // '/abc123' gives abc123. Its division is stored so that parseJSON can
                            // tag the row.
                            String[] temp = f_link.split("/");
                            String videoKey = temp[temp.length - 1];
                            categoryMap.put(videoKey, f_division);

                            sKey += videoKey + ",";
                        }

                        // get video list from youtube
                        if (sKey.length() > 0) {
                            // The trailing comma is dropped, so 'a,b,' becomes 'a,b', the list
                            // form passed in the id parameter of the videos request.
                            final String finalsKey = sKey.substring(0, sKey.length() - 1);
                            m_Act.showProgress();

                            // The detail request is blocking network I/O, so it runs on a new
                            // thread instead of the UI thread.
                            new Thread() {
                                public void run() {

                                    videoDetail(finalsKey);

                                }
                            }.start();
                        } else {
                            m_bLockListView = false;
                        }
                    } else {

                        m_bLockListView = false;
                        Toast.makeText(m_Act, retmsg, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    m_bLockListView = false;
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailResponse(JSONObject jsonObject) {
                m_bLockListView = false;
                m_Act.hideProgress();
            }

            @Override
            public boolean onError(int error) {
                m_bLockListView = false;
                m_Act.hideProgress();
                return true;
            }
        });
        // m_nPage selects the page, so a call made after onScroll increments it fetches the next
        // batch.
        httpRequestHelper.getVideoByDivision(m_Act.getPackageName(), m_Act.division, m_nPage);
    }

    /**
     * Maps a video id to the division reported by the server. getVideoByDivision fills it and
     * parseJSON reads it, so an id that was never mapped leaves the row's category null.
     */
    HashMap<String, String> categoryMap = new HashMap<String, String>();
    /**
     * Runs on a worker thread. It fetches snippet and duration for the comma-joined ids, then
     * appends them to m_arrList and refreshes the rows, both on the UI thread.
     */
    private void videoDetail(String videoIds) {

        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet();
            // Asks for the snippet and contentDetails parts of every id in a single request.
            get.setURI(new URI(GlobalValues.youtube_url + "videos?part=snippet,contentDetails&key=" + GlobalValues.f_youtube_api_key + "&id=" + videoIds));
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            String str = Util.convertStreamToString(is);
            client.getConnectionManager().shutdown();

            final JSONObject jsonObject = new JSONObject(str);


            // Parsing and the adapter refresh are posted to the UI thread because they change the
            // list the adapter shows.
            m_Act.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    parseJSON(jsonObject);
                    setData();
                }
            });
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        m_Act.hideProgress();
        m_bLockListView = false;
    }

    private void parseJSON(JSONObject jsonObject) {


        try {

            JSONArray jsonArray = jsonObject.getJSONArray("items");

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject subObj = jsonArray.getJSONObject(i);

                YoutubeVideoInfo vi = new YoutubeVideoInfo();

                String kind = subObj.getString("kind");

                // Only items of kind youtube#video become rows. The thumbnail is the 'high' size,
                // and duration keeps the API's ISO 8601 form, such as PT4M13S.
                if(kind.equals("youtube#video")) {

                    vi.videoId = subObj.getString("id");
                    vi.title = subObj.getJSONObject("snippet").getString("title");
                    vi.thumbnail = subObj.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high").getString("url");
                    vi.duration = subObj.getJSONObject("contentDetails").getString("duration");
                    vi.category = categoryMap.get(vi.videoId) ;

                    // A missing field throws and ends the loop, and the rows parsed before it stay
                    // in the list.
                    m_arrList.add(vi);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * YouTube paging cursor: empty means no page has been fetched for this search yet, and 'no'
     * means the last response had no next page.
     */
    String nextPageToken ="";
    /**
     * Paging state for searchKey requests, also counted in pages of 50.
     */
    int m_nSearchPage = 1;
    int m_nSearchTotal = 0;

    public void getVideoByKeyword() {

        // keyword takes precedence over searchKey.
        String keyword = "";
        if (!m_Act.keyword.isEmpty())
            keyword = m_Act.keyword;
        else
            keyword = m_Act.searchKey;

        // Only the part before '|' becomes the title, so 'Jazz|piano' shows Jazz.
        tvTitle.setText(keyword.split("\\|")[0]);

        // Rows and all paging state are reset because a new search starts here.
        m_nTotal =0;
        m_nSearchTotal = 0;
        nextPageToken="";
        m_arrList.clear();


        // An empty keyword means searchKey is used and the app server is asked; otherwise the
        // YouTube search runs on a new thread.
        if (m_Act.keyword.isEmpty())
            listFromServer();
        else {
            m_bLockListView = true;
            m_Act.showProgress();

            new Thread() {
                public void run() {

                    listFromYoutube();

                }
            }.start();
        }
    }

    // get video list from youtube
    private void listFromYoutube() {
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet();

            String keyword  = m_Act.keyword;
            // A 'first|second' keyword is queried as 'first second', and any parts after the
            // second are dropped.
            if(m_Act.keyword.split("\\|").length >1) {
                keyword = m_Act.keyword.split("\\|")[0] + " " + m_Act.keyword.split("\\|")[1];
            }

            // Asks for up to 50 video results per page, limited to region KR and the duration
            // filter in GlobalValues. The query is URL-encoded as UTF-8.
            String req =  GlobalValues.youtube_url + "search?part=snippet&type=video&regionCode=KR&videoDuration=" + GlobalValues.f_duration_type + "&key=" + GlobalValues.f_youtube_api_key +"&maxResults=50&q=" + URLEncoder.encode(keyword,"utf-8");
            // After the first page, the stored token continues the same search.
            if(!nextPageToken.isEmpty()) {
                req += "&pageToken=" + nextPageToken;
            }

            get.setURI(new URI(req));
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            String str = Util.convertStreamToString(is);
            client.getConnectionManager().shutdown();
            JSONObject json = new JSONObject(str);



            // Stored before the items are read, so onScroll stops requesting pages once the value
            // is 'no'.
            nextPageToken = json.optString("nextPageToken","no");

            JSONArray itemArray = json.getJSONArray("items");

            String allIds = "";

            for(int i = 0; i<itemArray.length(); i++)
            {
                JSONObject itemObj = itemArray.getJSONObject(i);
                JSONObject idObj = itemObj.getJSONObject("id");
                String kind = idObj.getString("kind");
                // Search results can contain other kinds, and only video ids are collected.
                if(kind.equals("youtube#video"))
                {
                    allIds += idObj.getString("videoId") + ",";
                }
            }

            if(allIds.length()>0)
            {
                allIds = allIds.substring(0,allIds.length()-1);
                // Called directly because this method already runs off the UI thread.
                videoDetail(allIds);
            }
            else
            {
                m_bLockListView = false;
                m_Act.hideProgress();
            }
        }
        catch (URISyntaxException e) {
            m_bLockListView = false;
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            m_bLockListView = false;
            e.printStackTrace();
        } catch (IOException e) {
            m_bLockListView = false;
            e.printStackTrace();
        } catch (JSONException e) {
            m_bLockListView = false;
            e.printStackTrace();
        }
    }

    //get video list from server
    private void listFromServer() {

        m_bLockListView = true;
        m_Act.showProgress();

        /***********API CALL : search video list by key ***********/
        HttpRequestHelper httpRequestHelper = HttpRequestHelper.getInstance();
        httpRequestHelper.init(m_Act, new HttpRequestHelper.OnParseResponseListener() {

            @Override
            public void onSuccessResponse(final JSONObject jsonObject) throws JSONException {

                try {

                    int retcode = jsonObject.getInt("retcode");
                    String retmsg = jsonObject.getString("retmsg");

                    if (retcode == 0) {

                        m_nSearchTotal = jsonObject.getJSONObject("retdata").getInt("total_count");

                        // With zero results the request ends with a toast, and the list is not
                        // touched.
                        if(m_nSearchTotal ==0)
                        {
                            m_bLockListView = false;
                            m_Act.hideProgress();
                            Toast.makeText(m_Act, "검색내용이 없습니다.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        JSONArray videoArray = jsonObject.getJSONObject("retdata").getJSONArray("video");
                        // A page without videos ends the request without a detail call.
                        if(videoArray.length() ==0 )
                        {
                            m_bLockListView = false;
                            m_Act.hideProgress();
                            return;
                        }

                        String allIds = "";

                        for(int i = 0 ;i <videoArray.length();i++) {

                            // Here the id is read directly from f_videoId instead of being cut
                            // from a link.
                            allIds += videoArray.getJSONObject(i).getString("f_videoId") + ",";
                        }

                        // get the video list from google server
                        if(allIds.length()>0)
                        {
                            final String finalallIds = allIds.substring(0,allIds.length()-1);

                            new Thread() {
                                public void run() {
                                    videoDetail(finalallIds);
                                }
                            }.start();
                        }


                    } else {

                        m_bLockListView = false;
                        m_Act.hideProgress();

                        Toast.makeText(m_Act, retmsg, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {

                    m_bLockListView = false;
                    m_Act.hideProgress();

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailResponse(JSONObject jsonObject) {
                m_bLockListView = false;
                m_Act.hideProgress();
            }

            @Override
            public boolean onError(int error) {
                m_bLockListView = false;
                m_Act.hideProgress();
                return true;
            }
        });
        // m_nSearchPage selects which page of searchKey results is returned.
        httpRequestHelper.getYoutubeContent(m_Act.searchKey,m_nSearchPage);
    }

    // Get saved favored video list and check favor button
    private void setData() {

        // Favourites are loaded once and matched by videoId, and each row stops at its first
        // match. The flag is only ever set here, never cleared.
        ArrayList<YoutubeVideoInfo> arrFavored = PrefHelper.loadFavoredVideos();

        for(int i = 0 ;i <m_arrList.size(); i++){

            for(int j = 0 ;j <arrFavored.size(); j++){

                if(m_arrList.get(i).videoId.equals(arrFavored.get(j).videoId)) {
                    m_arrList.get(i).isFavored = true;
                    break;
                }
            }
        }

        m_adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.iv_back:
                // The back arrow uses MainActivity's back handling.
                m_Act.onBackPressed();

                break;

            case R.id.iv_tab2: {

                if (m_arrList.size() > 0 && m_adapter != null) {

                    ivTab2.setSelected(!ivTab2.isSelected());

                    for (int i = 0; i < m_arrList.size(); i++)
                        m_arrList.get(i).isSelected = ivTab2.isSelected();

                    m_adapter.notifyDataSetChanged();
                }
            }
            break;
            case R.id.iv_tab3: {

                ArrayList<YoutubeVideoInfo> arrListPlay = new ArrayList<>();
                for(int i = 0; i<m_arrList.size(); i++)
                {
                    if(m_arrList.get(i).isSelected)
                    {
                        arrListPlay.add(m_arrList.get(i));
                        m_arrList.get(i).isSelected = false;
                    }
                }
                if(arrListPlay.size() >0)
                {
                    ivTab2.setSelected(false);
                    m_adapter.notifyDataSetChanged();
                    m_Act.moveToDetail(arrListPlay,0);
                }
            }
            break;

            case R.id.tv_find: {

                // Opens the search screen so that the user can enter a new query.
                m_Act.selectFrag("FRAGMENT_SEARCH");

            }
            break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // With 50 rows and 8 visible, this fires once the first visible row is 42 or more. A list
        // of exactly one row never fires.
        if(firstVisibleItem >= (totalItemCount  - visibleItemCount) && totalItemCount != 1) {

            // Sources are tried in order: YouTube paging while keyword is set and a next token
            // exists, then server search while m_nSearchPage * 50 is below m_nSearchTotal, then
            // division paging. With m_nSearchTotal at 120, pages 1 to 3 load, and after page 3 the
            // test 150 < 120 fails.
            if(!m_Act.keyword.isEmpty() && !nextPageToken.equals("no") && !nextPageToken.isEmpty()  && !m_bLockListView){

                // The lock is set on the UI thread before the new thread starts, so scroll events
                // in between are ignored.
                m_bLockListView =true;
                m_Act.showProgress();

                new Thread() {
                    public void run() {

                        listFromYoutube();

                    }
                }.start();

            }else if(!m_Act.searchKey.isEmpty() && !m_bLockListView && (m_nSearchPage *50  < m_nSearchTotal)){
                // The page number is advanced before the call so that listFromServer requests the
                // next page, and listFromServer sets the lock itself.
                m_nSearchPage++;
                listFromServer();

            }else if(m_nPage *50  < m_nTotal && !m_bLockListView){
                // getVideoByDivision sets the lock itself and also resets the title to the
                // division.
                m_nPage++;

                getVideoByDivision();
            }
        }
    }
}
