/*
 * Describes one day of pictures for the xUtils table momentsInfo and for parcels; the Parcel
 * constructor reads fields in the order writeToParcel writes them. imageList is neither a column
 * nor parcelled, so a copy from a parcel has null imageList. With no equals override, two objects
 * for the same day compare by identity.
 */
package com.obsavel.album.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.util.List;

/**
 * One day of camera pictures.
 */
@Table(name = "momentsInfo")
public class MomentsInfo implements Parcelable {

    @Column(name = "dbId", isId = true, autoGen = true)
    public int dbId;
    /**
     * The day key; ImageContentObserver looks a moment up with getMomentByDate using this same day
     * string.
     */
    @Column(name = "dateStr")
    public String dateStr;
    @Column(name = "pictureCount")
    public int pictureCount;
    @Column(name = "coverPath")
    public String coverPath;
    /**
     * isDraft and isDeleted are int flags stored as columns.
     */
    @Column(name = "isDraft")
    public int isDraft;
    @Column(name = "draftPath")
    public String draftPath;
    @Column(name = "isDeleted")
    public int isDeleted;

    /** the day's pictures during a scan (not parcelled) */
    public List<ImageDetailInfo> imageList;
    /**
     * UI selection state; parcelled but not stored.
     */
    public int selectState;

    public MomentsInfo() {
    }

    protected MomentsInfo(Parcel in) {
        dbId = in.readInt();
        dateStr = in.readString();
        pictureCount = in.readInt();
        coverPath = in.readString();
        isDraft = in.readInt();
        draftPath = in.readString();
        isDeleted = in.readInt();
        selectState = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dbId);
        dest.writeString(dateStr);
        dest.writeInt(pictureCount);
        dest.writeString(coverPath);
        dest.writeInt(isDraft);
        dest.writeString(draftPath);
        dest.writeInt(isDeleted);
        dest.writeInt(selectState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MomentsInfo> CREATOR = new Creator<MomentsInfo>() {
        @Override
        public MomentsInfo createFromParcel(Parcel in) {
            return new MomentsInfo(in);
        }

        @Override
        public MomentsInfo[] newArray(int size) {
            return new MomentsInfo[size];
        }
    };
}
