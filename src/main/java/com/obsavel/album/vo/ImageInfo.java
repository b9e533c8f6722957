/*
 * Describes one media folder for the xUtils table imageInfo and for parcels. The parcel carries
 * only the scalar fields, written and read in the same order; details is never parcelled, so a
 * copy built from a parcel has null details. Equality and hash depend on folderPath alone, so two
 * objects for one folder match in lists and hash sets.
 */
package com.obsavel.album.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.util.List;

/**
 * One folder of photos and videos.
 */
@Table(name = "imageInfo")
public class ImageInfo implements Parcelable {

    @Column(name = "dbId", isId = true, autoGen = true)
    public int dbId;
    @Column(name = "folderPath")
    public String folderPath;
    @Column(name = "coverPath")
    public String coverPath;
    @Column(name = "name")
    public String name;
    @Column(name = "count")
    public int count;
    @Column(name = "type")
    public int type;
    @Column(name = "mediaId")
    public int mediaId;
    @Column(name = "modifyTime")
    public long lastModified;

    /** the folder's files, newest added first (the live scan list: not parcelled) */
    public List<ImageDetailInfo> details;
    /**
     * In-memory UI selection state; parcelled but not a column.
     */
    public int selectState;

    public ImageInfo() {
    }

    protected ImageInfo(Parcel in) {
        dbId = in.readInt();
        folderPath = in.readString();
        coverPath = in.readString();
        name = in.readString();
        count = in.readInt();
        type = in.readInt();
        mediaId = in.readInt();
        lastModified = in.readLong();
        selectState = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dbId);
        dest.writeString(folderPath);
        dest.writeString(coverPath);
        dest.writeString(name);
        dest.writeInt(count);
        dest.writeInt(type);
        dest.writeInt(mediaId);
        dest.writeLong(lastModified);
        dest.writeInt(selectState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageInfo> CREATOR = new Creator<ImageInfo>() {
        @Override
        public ImageInfo createFromParcel(Parcel in) {
            return new ImageInfo(in);
        }

        @Override
        public ImageInfo[] newArray(int size) {
            return new ImageInfo[size];
        }
    };

    /**
     * Only folderPath counts: a folder reloaded with a new count or cover still equals the old
     * object, and a null folderPath equals only another null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageInfo)) return false;
        String other = ((ImageInfo) o).folderPath;
        return folderPath == null ? other == null : folderPath.equals(other);
    }

    @Override
    public int hashCode() {
        return folderPath == null ? 0 : folderPath.hashCode();
    }
}
