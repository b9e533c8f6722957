/*
 * A plain holder of public fields for one music list entry. Callers fill and read the fields
 * directly, and the class has no behaviour.
 */
package com.obsavel.videoeditor.entity;

/**
 * One entry of the music list.
 */
public class MusicItem {
    public String name;
    public String path;
    public String artist;
    public String time;
    public String albumArtist;
    public String express;
    public String musicName;
    public String musicUser;
    public long songId;
    public long albumId;
    public boolean type;
    public boolean isplay;
    public boolean isChecked;
    public int duration;
}
