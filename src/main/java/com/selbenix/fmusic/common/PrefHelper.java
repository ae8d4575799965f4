/*
 * Stores favorites as one JSON array string under a single key. Every call reads and parses the
 * whole array again through favoredExcept, which copies every entry except the one with a given
 * videoId. Saving drops the old entry and appends the new one, removing writes the array without
 * it, and loading builds fresh objects marked as favored. init must run first, since m_pref is set
 * only there.
 */
package com.selbenix.fmusic.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.selbenix.fmusic.model.YoutubeVideoInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Favorites, kept in SharedPreferences as one JSON array in the order they were saved.
 */
public class PrefHelper {
    private static final String KEY_FAVORED = "favored_videos";
    private static SharedPreferences m_pref;

    public static void init(Context context) {
        m_pref = context.getSharedPreferences("fmusic", Context.MODE_PRIVATE);
    }

    public static ArrayList<YoutubeVideoInfo> loadFavoredVideos() {
        ArrayList<YoutubeVideoInfo> list = new ArrayList<>();
        // No stored videoId equals null, so every entry is copied.
        JSONArray array = favoredExcept(null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            YoutubeVideoInfo info = new YoutubeVideoInfo();
            info.videoId = obj.optString("videoId");
            info.title = obj.optString("title");
            info.thumbnail = obj.optString("thumbnail");
            info.duration = obj.optString("duration");
            // org.json drops a key that is put with a null value, so a null category is not
            // stored; the null fallback returns it as null rather than an empty string.
            info.category = obj.optString("category", null);
            info.isFavored = true;
            list.add(info);
        }
        return list;
    }

    /**
     * Adds the video at the end, or moves it there if it was saved before.
     */
    public static void saveFavoredVideo(YoutubeVideoInfo info) {
        // For example, with [a, b] stored, saving a gives [b, a].
        JSONArray array = favoredExcept(info.videoId);
        try {
            array.put(new JSONObject().put("videoId", info.videoId).put("title", info.title)
                    .put("thumbnail", info.thumbnail).put("duration", info.duration)
                    .put("category", info.category));
        } catch (JSONException e) {
            // If building the entry fails, the array is still written, without it.
            e.printStackTrace();
        }
        // apply updates the in-memory preferences at once, so the next favoredExcept already sees
        // this write.
        m_pref.edit().putString(KEY_FAVORED, array.toString()).apply();
    }

    public static void removeFavoredVideo(String videoId) {
        // Removing an id that is not stored writes the same array back.
        m_pref.edit().putString(KEY_FAVORED, favoredExcept(videoId).toString()).apply();
    }

    private static JSONArray favoredExcept(String videoId) {
        JSONArray result = new JSONArray();
        try {
            // A missing key reads as an empty array.
            JSONArray array = new JSONArray(m_pref.getString(KEY_FAVORED, "[]"));
            for (int i = 0; i < array.length(); i++) {
                // An entry without a videoId throws, which ends the loop; only the entries copied
                // before it are returned.
                if (!array.getJSONObject(i).getString("videoId").equals(videoId))
                    result.put(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
