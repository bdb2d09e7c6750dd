// Stand-in for DBFlow 2.x's QueryModelAdapter: base of the generated <QueryModel>$QueryModelAdapter classes.
package com.raizlabs.android.dbflow.structure;

import android.database.Cursor;

public abstract class QueryModelAdapter<QueryModel extends BaseQueryModel> {

    public abstract void loadFromCursor(Cursor cursor, QueryModel model);

    public abstract QueryModel newInstance();
}
