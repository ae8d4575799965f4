/*
 * Robolectric tests of favorites and row selection on both the category list page and the
 * favorites tab. Favorites are saved either by tapping a row's favor icon or through PrefHelper
 * directly. The favorites tab then lists them in saving order, and its select-all toggle and play
 * button must behave as they do on the list page.
 */
package com.selbenix.fmusic.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.selbenix.fmusic.R;
import com.selbenix.fmusic.common.PrefHelper;
import com.selbenix.fmusic.model.YoutubeVideoInfo;

import org.junit.Test;

import java.util.List;

public class FavorFragmentTest extends AppTestCase {

    /**
     * getChildAt counts only visible children, so the list position is offset by the first visible
     * position.
     */
    void click(ListView list, int pos, int id) {
        list.getChildAt(pos - list.getFirstVisiblePosition()).findViewById(id).performClick();
        waitFor(() -> true);
    }

    FavorFragment openFavorites() {
        activity.findViewById(R.id.tab_favor).performClick();
        waitFor(() -> page() instanceof FavorFragment);
        return (FavorFragment) page();
    }

    /** Opens the first category and saves its three videos as favorites, the last first. */
    ListFragment listWithFavorites() {
        start();
        ListFragment list = tapCategory(0, 3);
        for (int i = 2; i >= 0; i--) PrefHelper.saveFavoredVideo(list.m_arrList.get(i));
        return list;
    }

    @Test
    public void favorToggleSavesAndDropsAndTheTabListsFavoritesInOrder() {
        start();
        ListFragment list = tapCategory(0, 3);
        // Rows 2 and 0 are saved, and row 1 is saved and then dropped by its second tap, leaving
        // 003a before 001a in tap order.
        click(list.lvList, 2, R.id.iv_favor);
        click(list.lvList, 0, R.id.iv_favor);
        click(list.lvList, 1, R.id.iv_favor);
        click(list.lvList, 1, R.id.iv_favor);
        assertEquals("bld0000003a bld0000001a", ids(PrefHelper.loadFavoredVideos()));
        assertEquals(false, list.lvList.getChildAt(1).findViewById(R.id.iv_favor).isSelected());

        // Restarting before opening the tab shows that the saved favorites outlast the activity
        // that saved them.
        start();
        FavorFragment favor = openFavorites();
        assertEquals("bld0000003a bld0000001a", ids(favor.m_arrList));
        // Dropping the first favorite, 003a, removes it from the tab and from the saved list
        // alike.
        click(favor.lvList, 0, R.id.iv_favor);
        assertEquals(1, favor.lvList.getCount());
        assertEquals("bld0000001a", ids(favor.m_arrList));
        assertEquals("bld0000001a", ids(PrefHelper.loadFavoredVideos()));
    }

    void checkSelection(View page, List<YoutubeVideoInfo> rows) {
        View all = page.findViewById(R.id.iv_tab2);
        ListView list = page.findViewById(R.id.lvList);
        // The first tap selects all rows and the second clears them, hence true then false.
        for (boolean selected : new boolean[] {true, false}) {
            all.performClick();
            assertEquals(selected, all.isSelected());
            for (YoutubeVideoInfo info : rows) assertEquals(selected, info.isSelected);
        }
        // The toggle must stay off while any row is unselected, and turn on once the last row is
        // selected.
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(false, all.isSelected());
            click(list, i, R.id.iv_select);
        }
        assertEquals(true, all.isSelected());
        click(list, 1, R.id.iv_select);
        assertEquals(false, all.isSelected());
    }

    @Test
    public void selectAllAndRowSelectionOnBothPages() {
        ListFragment list = listWithFavorites();
        checkSelection(list.getView(), list.m_arrList);
        FavorFragment favor = openFavorites();
        checkSelection(favor.getView(), favor.m_arrList);
    }

    void checkPlay(View page, String ids) {
        ListView list = page.findViewById(R.id.lvList);
        page.findViewById(R.id.iv_tab3).performClick();
        // With nothing selected, playing starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(list, 2, R.id.iv_select);
        click(list, 0, R.id.iv_select);
        page.findViewById(R.id.iv_tab3).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.youtube.com/watch_videos?video_ids=" + ids, intent.getDataString());
        waitFor(() -> true);
        for (int i = 0; i < 3; i++) assertEquals(false, list.getChildAt(i).findViewById(R.id.iv_select).isSelected());
    }

    @Test
    public void playSelectedStartsTheirIdsInListOrder() {
        // List rows run from 001a to 003a, while the favorites tab holds 003a, 002a, 001a, so the
        // same rows 2 and 0 give the ids in opposite orders.
        checkPlay(listWithFavorites().getView(), "bld0000001a,bld0000003a");
        checkPlay(openFavorites().getView(), "bld0000003a,bld0000001a");
    }
}
