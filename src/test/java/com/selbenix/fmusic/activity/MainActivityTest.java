/*
 * Robolectric tests of the start screen: prepared settings data must fill the category grid with
 * each division's name on its background, and a settings request that fails must raise the
 * fetch-error toast and show no page.
 */
package com.selbenix.fmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.TextView;

import com.selbenix.fmusic.fragment.AppTestCase;
import com.selbenix.fmusic.R;
import com.selbenix.fmusic.common.GlobalValues;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startShowsCategoryGridFromSettingsOnCyclingBackgrounds() throws Exception {
        String[] divisions = {"D0", "D1", "D2", "D3", "D4", "D5", "D6", "D7", "D8", "D9", "D10"};
        useData(writeData(0, divisions));
        start();

        GridView grid = activity.findViewById(R.id.lvList);
        // Eleven divisions meet ten backgrounds, so the expected ids cycle and index 10 wraps back
        // to bg1.
        int[] backgrounds = {R.drawable.bg1, R.drawable.bg2, R.drawable.bg3, R.drawable.bg4, R.drawable.bg5,
                R.drawable.bg6, R.drawable.bg7, R.drawable.bg8, R.drawable.bg9, R.drawable.bg10, R.drawable.bg1};
        assertEquals(11, grid.getCount());
        for (int i = 0; i < 11; i++) {
            // A null convertView makes each cell freshly inflated, independent of the grid's own
            // recycling.
            TextView cell = (TextView) grid.getAdapter().getView(i, null, grid);
            assertEquals(divisions[i], cell.getText().toString());
            assertEquals(backgrounds[i], shadowOf(cell.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void failedSettingsAnswerShowsFetchErrorAndNoGrid() {
        // Swapping /api/ for /none/ points the settings request at a path that fails.
        GlobalValues.server_url = GlobalValues.server_url.replace("/api/", "/none/");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.data_fetch_error), ShadowToast.getTextOfLatestToast());
        // A null page means no fragment was shown after the failure.
        assertNull(page());
    }
}
