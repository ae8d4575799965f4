package com.selbenix.fmusic.model;

/**
 * One category cell: its name and the drawable id of its background.
 */
public class KindInfo {
    public String kind;
    public int background;
}
