// Stand-in for Android's media provider (com.android.providers.media.MediaProvider, the host
// behind MediaStore, authority "media"): answers MediaStore.Images, .Video, .Audio and .Files
// queries (projection, selection, arguments, sort order; item URIs by _id) and insert, update and
// delete, from an in-memory SQLite table. Like the media scanner, it walks the external storage
// folder (Environment.getExternalStorageDirectory(), and the parent of the public DCIM folder
// where that differs) again before each call and on each ACTION_MEDIA_SCANNER_SCAN_FILE
// broadcast, so files written, copied, renamed or deleted since show up: a row keeps its _id as
// long as its path exists, rows whose files are gone are dropped, and observers of the changed
// collections are notified (not for the first walk). Hidden names and folders holding .nomedia
// are skipped. Columns: _id, _data, _display_name, title, bucket_id, bucket_display_name,
// date_added (s, the file's time when first seen), date_modified (s), datetaken (ms), _size,
// mime_type, media_type (1 image, 2 audio, 3 video), width, height, duration (ms; width, height
// and duration of videos come from MediaMetadataRetriever, 0 when it finds nothing),
// orientation (0).
// Register it with Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY).
package com.android.providers.media;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MediaProvider extends ContentProvider {

    private static final String TABLE = "files";
    private static final int TYPE_IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    private static final int TYPE_AUDIO = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
    private static final int TYPE_VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("bmp", "image/x-ms-bmp");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("m4v", "video/x-m4v");
        MIME_TYPES.put("mov", "video/quicktime");
        MIME_TYPES.put("mkv", "video/x-matroska");
        MIME_TYPES.put("webm", "video/webm");
        MIME_TYPES.put("avi", "video/avi");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("m4a", "audio/mp4");
        MIME_TYPES.put("aac", "audio/aac");
        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("ogg", "audio/ogg");
    }

    private SQLiteDatabase db;
    private boolean walked;

    @Override
    public boolean onCreate() {
        // The table exists only in memory and is lost with this provider instance, while Android's
        // media provider keeps its database on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, title TEXT, bucket_id INTEGER, bucket_display_name TEXT,"
                + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, _size INTEGER,"
                + " mime_type TEXT, media_type INTEGER, width INTEGER, height INTEGER,"
                + " duration INTEGER DEFAULT 0, orientation INTEGER DEFAULT 0)");
        // The scanner's answer to the scan broadcast (a file added, changed or deleted): walk now.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        BroadcastReceiver scanRequest = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (MediaProvider.this) {
                    walk();
                }
            }
        };
        if (Build.VERSION.SDK_INT >= 33) {
            getContext().registerReceiver(scanRequest, filter, Context.RECEIVER_EXPORTED);
        } else {
            getContext().registerReceiver(scanRequest, filter);
        }
        return true;
    }

    /**
     * No caller permission is checked here or in the other calls, unlike Android's media provider,
     * which enforces its read and write permissions.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        walk();
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, selectionArgs, args);
        Cursor cursor = db.query(TABLE, projection, where, args.toArray(new String[args.size()]), null, null,
                sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        Target target = target(uri);
        if (target.id != null) {
            Cursor cursor = db.query(TABLE, new String[] {"mime_type"}, "_id=?", new String[] {target.id}, null,
                    null, null);
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }
        return target.mediaType == TYPE_IMAGE ? "vnd.android.cursor.dir/image"
                : target.mediaType == TYPE_VIDEO ? "vnd.android.cursor.dir/video"
                : target.mediaType == TYPE_AUDIO ? "vnd.android.cursor.dir/audio" : "vnd.android.cursor.dir/file";
    }

    // A row for a path already present updates that row and returns its uri.
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        walk();
        Target target = target(uri);
        ContentValues row = new ContentValues();
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        long id = -1;
        if (path != null) {
            describe(new File(path), row, false);
            Cursor cursor = db.query(TABLE, new String[] {"_id"}, "_data=?", new String[] {path}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        row.putAll(values);
        if (target.mediaType != null && !row.containsKey(MediaStore.Files.FileColumns.MEDIA_TYPE)) {
            row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, target.mediaType);
        }
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        if (id >= 0) {
            db.update(TABLE, row, "_id=?", new String[] {String.valueOf(id)});
        } else {
            id = db.insert(TABLE, null, row);
        }
        notifyChanged(uri);
        return ContentUris.withAppendedId(target.collection, id);
    }

    // Deletes the rows and, as the media provider does for media rows, their files.
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        walk();
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, selectionArgs, args);
        String[] whereArgs = args.toArray(new String[args.size()]);
        Cursor cursor = db.query(TABLE, new String[] {"_data"}, where, whereArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null) {
                    new File(path).delete();
                }
            }
        } finally {
            cursor.close();
        }
        int count = db.delete(TABLE, where, whereArgs);
        if (count > 0) {
            notifyChanged(uri);
        }
        return count;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        walk();
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, selectionArgs, args);
        int count = db.update(TABLE, values, where, args.toArray(new String[args.size()]));
        if (count > 0) {
            notifyChanged(uri);
        }
        return count;
    }

    // The caller's selection (its arguments first), narrowed to the uri's media type and _id.
    private String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        Target target = target(uri);
        List<String> parts = new ArrayList<String>();
        if (!TextUtils.isEmpty(selection)) {
            parts.add("(" + selection + ")");
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        if (target.mediaType != null) {
            parts.add(MediaStore.Files.FileColumns.MEDIA_TYPE + "=?");
            args.add(String.valueOf(target.mediaType));
        }
        if (target.id != null) {
            parts.add("_id=?");
            args.add(target.id);
        }
        return parts.isEmpty() ? null : TextUtils.join(" AND ", parts);
    }

    private static class Target {
        Integer mediaType;
        String id;
        Uri collection;
    }

    // content://media/<volume>/images|video|audio/media[/id] or content://media/<volume>/file[/id]
    private static Target target(Uri uri) {
        List<String> segments = uri.getPathSegments();
        Target target = new Target();
        int idIndex;
        if (segments.size() >= 3 && "media".equals(segments.get(2))
                && ("images".equals(segments.get(1)) || "video".equals(segments.get(1))
                || "audio".equals(segments.get(1)))) {
            String kind = segments.get(1);
            target.mediaType = "images".equals(kind) ? TYPE_IMAGE : "video".equals(kind) ? TYPE_VIDEO : TYPE_AUDIO;
            idIndex = 3;
        } else if (segments.size() >= 2 && "file".equals(segments.get(1))) {
            idIndex = 2;
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (segments.size() > idIndex + 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        target.id = segments.size() == idIndex + 1 ? segments.get(idIndex) : null;
        Uri.Builder collection = uri.buildUpon().path(null);
        for (int i = 0; i < idIndex; i++) {
            collection.appendPath(segments.get(i));
        }
        target.collection = collection.build();
        return target;
    }

    // The scanner's pass: adds new files, refreshes changed ones, drops rows of files that are gone.
    private void walk() {
        Map<String, long[]> known = new HashMap<String, long[]>();
        Cursor cursor = db.query(TABLE, new String[] {"_data", "date_modified", "_size"}, null, null, null, null,
                null);
        try {
            while (cursor.moveToNext()) {
                known.put(cursor.getString(0), new long[] {cursor.getLong(1), cursor.getLong(2)});
            }
        } finally {
            cursor.close();
        }
        // The public folders (DCIM, Pictures...) lie in the external storage folder on a device;
        // under Robolectric they may lie elsewhere unless the test sets both to one folder.
        Map<String, File> files = new LinkedHashMap<String, File>();
        collect(Environment.getExternalStorageDirectory(), files);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile(), files);
        Set<Integer> changed = new HashSet<Integer>();
        db.beginTransaction();
        try {
            for (File file : files.values()) {
                String path = file.getAbsolutePath();
                long[] stored = known.remove(path);
                if (stored != null && stored[0] == file.lastModified() / 1000 && stored[1] == file.length()) {
                    continue;
                }
                ContentValues row = new ContentValues();
                describe(file, row, true);
                if (stored == null) {
                    row.put(MediaStore.MediaColumns.DATA, path);
                    row.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
                    db.insert(TABLE, null, row);
                } else {
                    db.update(TABLE, row, "_data=?", new String[] {path});
                }
                changed.add(row.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE));
            }
            for (String path : known.keySet()) {
                if (path == null || new File(path).exists()) {
                    continue;
                }
                Cursor gone = db.query(TABLE, new String[] {"media_type"}, "_data=?", new String[] {path}, null,
                        null, null);
                try {
                    if (gone.moveToFirst()) {
                        changed.add(gone.getInt(0));
                    }
                } finally {
                    gone.close();
                }
                db.delete(TABLE, "_data=?", new String[] {path});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (walked) {
            for (Integer type : changed) {
                notifyChanged(type == null ? null : type == TYPE_IMAGE ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : type == TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : type == TYPE_AUDIO ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null);
            }
        }
        walked = true;
    }

    /**
     * Only names whose extension is in MIME_TYPES are kept, whereas Android's files table also
     * holds other files, such as documents, with media_type 0.
     */
    private static void collect(File dir, Map<String, File> out) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, out);
            } else if (MIME_TYPES.containsKey(extension(child.getName()))) {
                out.put(child.getAbsolutePath(), child);
            }
        }
    }

    // The columns the scanner derives from a file; with probe, also its picture size and duration.
    private static void describe(File file, ContentValues row, boolean probe) {
        String name = file.getName();
        String mime = MIME_TYPES.get(extension(name));
        File parent = file.getParentFile();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        int dot = name.lastIndexOf('.');
        row.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        if (parent != null) {
            row.put(MediaStore.Images.ImageColumns.BUCKET_ID,
                    parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
            row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, parent.getName());
        }
        if (mime != null) {
            row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mime.startsWith("image/") ? TYPE_IMAGE
                    : mime.startsWith("video/") ? TYPE_VIDEO : TYPE_AUDIO);
        }
        if (!file.exists()) {
            return;
        }
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, file.lastModified());
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        if (!probe || mime == null) {
            return;
        }
        // Only the bounds are decoded, so orientation stays 0 even for rotated photos, whose
        // orientation Android's scanner reads from their EXIF data.
        if (mime.startsWith("image/")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            row.put(MediaStore.MediaColumns.WIDTH, Math.max(options.outWidth, 0));
            row.put(MediaStore.MediaColumns.HEIGHT, Math.max(options.outHeight, 0));
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                row.put(MediaStore.MediaColumns.DURATION,
                        number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                if (mime.startsWith("video/")) {
                    row.put(MediaStore.MediaColumns.WIDTH,
                            number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                    row.put(MediaStore.MediaColumns.HEIGHT,
                            number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                }
            } catch (RuntimeException e) {
                row.put(MediaStore.MediaColumns.DURATION, 0L);
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static long number(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private void notifyChanged(Uri uri) {
        if (uri != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
