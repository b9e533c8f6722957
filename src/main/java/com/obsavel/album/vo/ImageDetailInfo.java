/*
 * Carries one media file between MediaStore reads, the xUtils table imageDetailInfo and parcels.
 * Annotated fields are stored columns; mediaId, fileName, bucketName, dateText and selectState
 * live only in memory and in parcels. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so a field added to one must be added at the same position in the
 * other. Equality and hash use only path.
 */
package com.obsavel.album.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One photo or video; stored rows are moment pictures (imageType 1) and favourites (imageType 2).
 */
@Table(name = "imageDetailInfo")
public class ImageDetailInfo implements Parcelable {

    /**
     * Generated by the database on insert; stays 0 on objects built from MediaStore rows.
     */
    @Column(name = "id", isId = true, autoGen = true)
    public int id;
    @Column(name = "path")
    public String path;
    /**
     * 1 for images and 0 for videos, as set by the content observers.
     */
    @Column(name = "type")
    public int type;
    @Column(name = "imageType")
    public int imageType;
    @Column(name = "isDelete")
    public int isDelete;
    @Column(name = "favouriteTime")
    public long favouriteTime;
    @Column(name = "date")
    public String date;
    @Column(name = "time")
    public long time;
    @Column(name = "addTime")
    public long addedTime;
    /**
     * Milliseconds; readLatest converts MediaStore seconds before storing here.
     */
    @Column(name = "time_modified")
    public long modifiedTime;
    @Column(name = "md5Path")
    public String md5Path;
    @Column(name = "size")
    public long size;
    @Column(name = "duration")
    public long duration;

    /**
     * MediaStore _ID of the row; not a column, so it is lost when a row is read back from the
     * table.
     */
    public int mediaId;
    public String fileName;
    public String bucketName;
    public String dateText;
    public int selectState;

    public ImageDetailInfo() {
    }

    protected ImageDetailInfo(Parcel in) {
        id = in.readInt();
        path = in.readString();
        type = in.readInt();
        imageType = in.readInt();
        isDelete = in.readInt();
        favouriteTime = in.readLong();
        date = in.readString();
        time = in.readLong();
        addedTime = in.readLong();
        modifiedTime = in.readLong();
        md5Path = in.readString();
        size = in.readLong();
        duration = in.readLong();
        mediaId = in.readInt();
        fileName = in.readString();
        bucketName = in.readString();
        dateText = in.readString();
        selectState = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(path);
        dest.writeInt(type);
        dest.writeInt(imageType);
        dest.writeInt(isDelete);
        dest.writeLong(favouriteTime);
        dest.writeString(date);
        dest.writeLong(time);
        dest.writeLong(addedTime);
        dest.writeLong(modifiedTime);
        dest.writeString(md5Path);
        dest.writeLong(size);
        dest.writeLong(duration);
        dest.writeInt(mediaId);
        dest.writeString(fileName);
        dest.writeString(bucketName);
        dest.writeString(dateText);
        dest.writeInt(selectState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageDetailInfo> CREATOR = new Creator<ImageDetailInfo>() {
        @Override
        public ImageDetailInfo createFromParcel(Parcel in) {
            return new ImageDetailInfo(in);
        }

        @Override
        public ImageDetailInfo[] newArray(int size) {
            return new ImageDetailInfo[size];
        }
    };

    /**
     * Two objects with the same path are equal whatever their id, type or times, so list contains,
     * remove and indexOf match by path; a null path equals only another null path.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageDetailInfo)) return false;
        String other = ((ImageDetailInfo) o).path;
        return path == null ? other == null : path.equals(other);
    }

    @Override
    public int hashCode() {
        // Matches equals: the path's hash, or 0 for a null path.
        return path == null ? 0 : path.hashCode();
    }
}
