/*
 * Answers every query from the static files list as a cursor of picked media, and does nothing for
 * other calls. Column names come from the caller; insert, update and delete change nothing and
 * report no rows.
 */
package com.solmerel.music.editor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.doris.media.picker.model.MediaModel;

import java.util.ArrayList;
import java.util.List;

/** The host's side of MediaStore for the picker: serves the files a test puts in. */
public class FakeMediaStore extends ContentProvider {
    /**
     * Static and shared by every instance, so rows a test adds here persist across queries until
     * something removes them.
     */
    public static final List<MediaModel> files = new ArrayList<>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The projection must name exactly four columns in the order path, name, size, duration,
        // because MatrixCursor.addRow rejects a row whose length differs from the column count.
        // Selection, arguments and sort order are ignored.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (MediaModel m : files) {
            cursor.addRow(new Object[]{m.getPath(), m.getName(), m.getSize(), m.getDuration()});
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
