package com.selbenix.fmusic.model;

/**
 * One video row: details from the YouTube Data API, the division it was listed under, and the
 * row's selected and favored state.
 */
public class YoutubeVideoInfo {
    public String videoId;
    public String title;
    public String thumbnail;
    public String duration;
    public String category;
    public boolean isSelected = false;
    public boolean isFavored = false;
}
