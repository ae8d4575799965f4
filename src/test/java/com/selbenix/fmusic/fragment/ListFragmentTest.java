/*
 * Robolectric tests of the video list page, reached by a category tap, by the joined search chosen
 * by GlobalValues.f_search_type, or by a typed search. They check titles, ids and row texts,
 * paging at the list's end, and that detail rows reach the list only on the main thread. They also
 * check that a failed request hides the progress bar, back navigation, and favored marks.
 */
package com.selbenix.fmusic.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbenix.fmusic.R;
import com.selbenix.fmusic.common.GlobalValues;
import com.selbenix.fmusic.common.PrefHelper;
import com.selbenix.fmusic.model.YoutubeVideoInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ListFragmentTest extends AppTestCase {

    /**
     * Goes to the search page from tv_find, types the key, taps search and waits for the given row
     * count.
     */
    ListFragment search(String key, int rows) {
        find(R.id.tv_find).performClick();
        waitFor(() -> page() instanceof SearchFragment);
        ((EditText) find(R.id.et_search)).setText(key);
        find(R.id.btn_search).performClick();
        return waitForRows(rows);
    }

    String title() {
        return ((TextView) find(R.id.tv_title)).getText().toString();
    }

    @Test
    public void divisionTapListsTheDivisionsVideos() {
        start();
        ListFragment list = tapCategory(0, 3);

        assertEquals("Ballad", title());
        assertEquals("bld0000001a bld0000002a bld0000003a", ids(list.m_arrList));
        for (YoutubeVideoInfo info : list.m_arrList) assertEquals("Ballad", info.category);
        View row = list.lvList.getChildAt(0);
        assertEquals("Mina Hart - Quiet Rain (Official Video)", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("4:12", ((TextView) row.findViewById(R.id.tv_duration)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        final ImageView thumb = row.findViewById(R.id.iv_thumb);
        waitFor(() -> thumb.getDrawable() != null);
    }

    @Test
    public void detailRowsReachTheListOnlyOnTheMainThread() throws Exception {
        start();
        GridView grid = (GridView) find(R.id.lvList);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // One 20 s deadline bounds both wait loops, and the assertTrue calls fail the test once it
        // has passed.
        long end = System.currentTimeMillis() + 20000;
        // Runs the main looper until the division answer has started the detail worker.
        while (!(page() instanceof ListFragment) || ((ListFragment) page()).m_nTotal == 0) {
            assertTrue(System.currentTimeMillis() < end);
            // Sleeping gives background work real time, while idleFor runs the tasks queued on the
            // main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        ListFragment list = (ListFragment) page();
        // This loop sleeps without running the main looper, so rows posted to the main thread stay
        // queued while the list is locked.
        while (list.m_bLockListView) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // An empty list here shows that no row was added from the worker thread itself.
        assertEquals(0, list.m_arrList.size());
        waitForRows(3);
        assertEquals(3, list.lvList.getCount());
    }

    @Test
    public void failedDetailRequestReleasesTheList() {
        start();
        // Swapping /youtube/ for /none/ makes the detail request fail, so no rows come.
        GlobalValues.youtube_url = GlobalValues.youtube_url.replace("/youtube/", "/none/");
        tapCategory(0, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void joinedSearchListsMatchesOfCategoryAndKeyword() {
        start();
        // Search type 1 selects the joined search, which for category 3 yields two Rock videos.
        GlobalValues.f_search_type = 1;
        ListFragment list = tapCategory(3, 2);

        assertEquals("Rock", title());
        assertEquals("rck0000001a rck0000002a", ids(list.m_arrList));
    }

    @Test
    public void typedSearchListsServerMatchesOrShowsNoResults() {
        start();
        tapCategory(1, 3);

        ListFragment list = search("quiet RAIN", 2);
        assertEquals("bld0000001a bld0000003a", ids(list.m_arrList));

        list = search("nothing like this", 0);
        assertEquals("검색내용이 없습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.lvList.getCount());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOfEachSource() throws Exception {
        useData(writeData(60, "Pop"));
        for (int source = 0; source < 3; source++) {
            start();
            // Sources 0 and 2 use search type 2 and source 1 uses type 1, and source 2 also runs a
            // typed search.
            GlobalValues.f_search_type = source == 1 ? 1 : 2;
            ListFragment list = tapCategory(0, 50);
            if (source == 2) list = search("song", 50);
            // Selecting row 49, the last of the first 50, must load the remaining 10 rows.
            list.lvList.setSelection(49);
            list = waitForRows(60);
            // Reaching row 59 must add nothing, since all 60 rows are loaded.
            list.lvList.setSelection(59);
            waitForRows(60);
            assertEquals(60, list.lvList.getCount());
        }
    }

    @Test
    public void backReturnsToThePageBefore() {
        start();
        tapCategory(0, 3);
        search("rain", 2);
        // Back from the results returns to the search page, system back returns to the Ballad
        // list, and back again returns to the category grid.
        find(R.id.iv_back).performClick();
        waitFor(() -> page() instanceof SearchFragment);
        activity.onBackPressed();
        waitForRows(3);
        assertEquals("Ballad", title());
        find(R.id.iv_back).performClick();
        waitFor(() -> page() instanceof KindFragment);
    }

    @Test
    public void savedFavoritesShowAsFavored() {
        start();
        YoutubeVideoInfo saved = new YoutubeVideoInfo();
        // The saved entry carries only its id, yet it must mark row 1 of category 2 as favored.
        saved.videoId = "hip0000002a";
        PrefHelper.saveFavoredVideo(saved);

        ListFragment list = tapCategory(2, 3);
        for (int i = 0; i < 3; i++) {
            assertEquals(i == 1, list.m_arrList.get(i).isFavored);
            assertEquals(i == 1, list.lvList.getChildAt(i).findViewById(R.id.iv_favor).isSelected());
        }
    }
}
