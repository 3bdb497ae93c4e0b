/* Stand-in for LitePal (not served): a where clause and its bound values. */
package org.litepal;

import android.database.Cursor;

import org.litepal.crud.LitePalSupport;

import java.util.Arrays;

public final class FluentQuery {
    private final String[] conditions;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public <T extends LitePalSupport> T findFirst(Class<T> cls) {
        String table = LitePalSupport.ensureTable(cls);
        String[] args = Arrays.copyOfRange(conditions, 1, conditions.length);
        try (Cursor cursor = LitePal.getDatabase().query(table, null, conditions[0], args, null, null, "id", "1")) {
            return cursor.moveToFirst() ? LitePalSupport.read(cls, cursor) : null;
        }
    }
}
