/*
 * Serves a picture album to code under Robolectric: install registers the provider under the media
 * authority, add writes a PNG under external storage and records its path, bucket id and folder in
 * an in-memory images table, and query answers content-resolver lookups from that table. The
 * insert, delete and update overrides change nothing, so rows come only from add. shows is a
 * separate layout helper that tests poll while waiting for a list to fill.
 */
package com.dalsalix.messenger.imagepicker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The device's picture album: files on external storage and their rows in MediaStore's images table. */
public class Album extends ContentProvider {

    /**
     * In-memory database made in onCreate; it belongs to this provider instance, so each install
     * starts with an empty images table.
     */
    private SQLiteDatabase db;

    public static Album install() {
        // The media authority is the one MediaStore image URIs use, so resolver queries for images
        // reach this class.
        return Robolectric.buildContentProvider(Album.class).create("media").get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT, bucket_display_name TEXT)");
        return true;
    }

    /** Saves the picture as a PNG in the folder and lists it in the album. */
    public File add(String folder, Bitmap picture) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        // The file name comes from the row count before the insert, so pictures are named
        // IMG_0.png, IMG_1.png, IMG_2.png in order; names stay unique because rows are only ever
        // added.
        File file = new File(dir, "IMG_" + db.compileStatement("SELECT count(*) FROM images").simpleQueryForLong() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues row = new ContentValues();
        row.put(Media.DATA, file.getPath());
        // The bucket id is the folder path's String hashCode, so every picture in one folder
        // shares a bucket; for folder "" the directory is the storage root itself.
        row.put(Media.BUCKET_ID, String.valueOf(dir.getPath().hashCode()));
        row.put(Media.BUCKET_DISPLAY_NAME, folder);
        db.insert("images", null, row);
        return file;
    }

    /** Lays the list out on a phone-sized screen and tells whether it shows that many rows. */
    public static boolean shows(ViewGroup list, int rows) {
        if (list == null) {
            return false;
        }
        // Fixed 480x800 exact specs make a ListView or GridView create its child views;
        // getChildCount then counts rows laid out on screen, which matches the item count only
        // while all items fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildCount() == rows;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables("images");
        // A distinct query parameter with any value turns on SELECT DISTINCT, so a projection of
        // bucket columns gives one row per bucket.
        query.setDistinct(uri.getQueryParameter("distinct") != null);
        // groupBy and having are always null, so distinct is the only grouping a caller can ask
        // for.
        return query.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports image/png, the only format add writes.
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
