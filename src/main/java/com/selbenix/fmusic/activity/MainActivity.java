/*
 * Starts by opening the preferences and then asking the web service for this package's settings,
 * with the progress view shown. An answer with retcode 0 fills GlobalValues and only then opens
 * the category page. A nonzero retcode shows the server's message as a toast, and no page is
 * added. selectFrag is the one switch between pages, and SearchFragment sets division, keyword and
 * searchKey here before it asks for the list page. Progress changes are always posted to the UI
 * thread, so network callbacks can make them.
 */
package com.selbenix.fmusic.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.selbenix.fmusic.R;
import com.selbenix.fmusic.common.GlobalValues;
import com.selbenix.fmusic.common.PrefHelper;
import com.selbenix.fmusic.fragment.FavorFragment;
import com.selbenix.fmusic.fragment.KindFragment;
import com.selbenix.fmusic.fragment.ListFragment;
import com.selbenix.fmusic.fragment.SearchFragment;
import com.selbenix.fmusic.model.YoutubeVideoInfo;
import com.selbenix.fmusic.network.HttpRequestHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads the app's settings from the web service, then shows the category grid. Two tabs switch
 * between the grid and the favorites; the list and search pages open on a back stack.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    public boolean m_bAdver = false;
    /**
     * Set by the page that opens the list page; SearchFragment clears division and keyword and
     * sets searchKey to the trimmed text that was typed.
     */
    public String division = "";
    public String keyword = "";
    public String searchKey = "";

    View m_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        m_progress = findViewById(R.id.progress);
        findViewById(R.id.tab_kind).setOnClickListener(this);
        findViewById(R.id.tab_favor).setOnClickListener(this);

        // Must run before favorites are loaded or saved, because PrefHelper's static preferences
        // stay null until init sets them.
        PrefHelper.init(this);

        // Each of the three callbacks below hides the progress view again, whichever way the
        // request ends.
        showProgress();
        HttpRequestHelper httpRequestHelper = HttpRequestHelper.getInstance();
        httpRequestHelper.init(this, new HttpRequestHelper.OnParseResponseListener() {

            @Override
            public void onSuccessResponse(JSONObject jsonObject) throws JSONException {
                hideProgress();
                // On a nonzero retcode the settings keep their old values and the container stays
                // empty.
                if (jsonObject.getInt("retcode") != 0) {
                    Toast.makeText(MainActivity.this, jsonObject.getString("retmsg"), Toast.LENGTH_SHORT).show();
                    return;
                }

                JSONObject retdata = jsonObject.getJSONObject("retdata");
                JSONArray divisions = retdata.getJSONArray("f_division");
                // The array is sized to the answer, so an empty f_division gives an empty grid
                // rather than the old values.
                GlobalValues.f_division = new String[divisions.length()];
                for (int i = 0; i < divisions.length(); i++)
                    GlobalValues.f_division[i] = divisions.getString(i);
                GlobalValues.f_search_type = retdata.getInt("f_search_type");
                GlobalValues.f_keyword = retdata.getString("f_keyword");
                GlobalValues.f_youtube_api_key = retdata.getString("f_youtube_api_key");
                GlobalValues.f_duration_type = retdata.getString("f_duration_type");

                // Opened only after every setting has been stored, so the category page sees the
                // new values.
                selectFrag("FRAGMENT_KIND");
            }

            @Override
            public void onFailResponse(JSONObject jsonObject) {
                hideProgress();
            }

            @Override
            public boolean onError(int errorCode) {
                hideProgress();
                return true;
            }
        });
        // Sent after init has registered the listener that will receive the answer.
        httpRequestHelper.getAppInfo(getPackageName());
    }

    @Override
    public void onClick(View v) {
        // Any view other than the favorites tab opens the category page.
        selectFrag(v.getId() == R.id.tab_favor ? "FRAGMENT_FAVOR" : "FRAGMENT_KIND");
    }

    /**
     * The tabs replace the whole back stack. The list and search pages go on top of it, hiding
     * the page before, which back shows again as it was.
     */
    public void selectFrag(String name) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Any other name falls to the else branch. For example, "FRAGMENT_X" opens the category
        // page.
        if (name.equals("FRAGMENT_LIST") || name.equals("FRAGMENT_SEARCH")) {
            Fragment current = fm.findFragmentById(R.id.container);
            if (current != null) ft.hide(current);
            ft.add(R.id.container, name.equals("FRAGMENT_LIST") ? ListFragment.newInstance() : SearchFragment.newInstance());
            ft.addToBackStack(name);
        } else {
            // Clears every list and search entry, so after a tab switch back leaves the app.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ft.replace(R.id.container, name.equals("FRAGMENT_FAVOR") ? FavorFragment.newInstance() : KindFragment.newInstance());
        }
        ft.commit();
    }

    /**
     * Back leaves the list and search pages first, then the app.
     */
    @Override
    public void onBackPressed() {
        // popBackStackImmediate returns false when nothing is stacked, and only then does the
        // activity itself handle back.
        if (!getFragmentManager().popBackStackImmediate()) super.onBackPressed();
    }

    // Called from worker threads too.
    public void showProgress() {
        setProgressVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        setProgressVisibility(View.GONE);
    }

    /**
     * runOnUiThread runs the change at once on the UI thread and posts it from any other thread.
     */
    private void setProgressVisibility(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_progress.setVisibility(visibility);
            }
        });
    }

    /**
     * Plays the videos from pos on, in order, in the YouTube app or a browser.
     */
    public void moveToDetail(ArrayList<YoutubeVideoInfo> list, int pos) {
        // Ids are joined from pos to the end with a comma before each one after the first. For
        // example, ids a, b, c with pos 1 give "b,c", and pos equal to the size gives an empty
        // list.
        String ids = "";
        for (int i = pos; i < list.size(); i++)
            ids += (i > pos ? "," : "") + list.get(i).videoId;

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch_videos?video_ids=" + ids)));
    }
}
