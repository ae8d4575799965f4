package com.selbenix.fmusic.common;

/**
 * The app's settings, filled at start from the web service's getAppInfo under the server's
 * f_ names, and the base addresses of the two services.
 */
public class GlobalValues {
    public static String[] f_division = new String[0];
    /**
     * 2 searches by division, 1 joins the category with f_keyword.
     */
    public static int f_search_type;
    public static String f_keyword = "";
    public static String f_youtube_api_key = "";
    /**
     * YouTube's videoDuration: any, short, medium or long.
     */
    public static String f_duration_type = "any";

    public static String server_url = "https://apps.server.example/api/WebService.php/";
    public static String youtube_url = "https://www.googleapis.com/youtube/v3/";
}
