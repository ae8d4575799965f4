package com.selbenix.fmusic.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.selbenix.fmusic.R;
import com.selbenix.fmusic.activity.MainActivity;
import com.selbenix.fmusic.common.GlobalValues;
import com.selbenix.fmusic.model.YoutubeVideoInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * Runs the app against the stand-in server, started on a free port with the shipped data file.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected StubServer server;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        useData(Paths.get(StubServer.DIR + "videos.json"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void useData(Path data) throws Exception {
        if (server != null) server.stop();
        server = new StubServer(0, data);
        GlobalValues.server_url = server.serverUrl();
        GlobalValues.youtube_url = server.youtubeUrl();
    }

    /**
     * Writes a data file whose settings list these divisions, each with count official videos.
     */
    protected Path writeData(int count, String... divisions) throws Exception {
        JSONArray videos = new JSONArray();
        for (String division : divisions) {
            for (int i = 0; i < count; i++) {
                videos.put(new JSONObject().put("id", String.format("%s%08d", division, i)).put("duration", "PT3M")
                        .put("title", division + " Song " + i + " (Official Video)").put("division", division));
            }
        }
        JSONObject settings = new JSONObject().put("f_division", new JSONArray(divisions)).put("f_search_type", 2)
                .put("f_keyword", "official").put("f_youtube_api_key", "key").put("f_duration_type", "any");
        Path file = Files.createTempFile("videos", ".json");
        Files.write(file, new JSONObject().put("app_package", "com.selbenix.fmusic").put("settings", settings)
                .put("rank", new JSONArray()).put("videos", videos).toString().getBytes());
        return file;
    }

    /**
     * Starts MainActivity and waits for the category grid.
     */
    protected MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> page() != null);
        return activity;
    }

    /** Taps the category at pos on the grid and waits for that many rows. */
    protected ListFragment tapCategory(int pos, int rows) {
        GridView grid = (GridView) find(R.id.lvList);
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
        return waitForRows(rows);
    }

    protected ListFragment waitForRows(final int rows) {
        waitFor(() -> page() instanceof ListFragment && !((ListFragment) page()).m_bLockListView
                && ((ListFragment) page()).m_arrList.size() == rows);
        return (ListFragment) page();
    }

    protected static String ids(List<YoutubeVideoInfo> list) {
        String ids = "";
        for (YoutubeVideoInfo info : list) ids += info.videoId + " ";
        return ids.trim();
    }

    protected Fragment page() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** A view of the page on top. */
    protected View find(int id) {
        return page().getView().findViewById(id);
    }

    /**
     * Runs the main looper until the condition holds, then once more for what the last worker
     * posted.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Moves the clock on too, for what background loopers have delayed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) break;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
