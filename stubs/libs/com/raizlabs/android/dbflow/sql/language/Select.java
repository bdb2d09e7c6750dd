// Stand-in for DBFlow 2.x's Select: SELECT * or SELECT the given columns.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.structure.Model;

public class Select {

    private final ColumnAlias[] columns;

    public Select(ColumnAlias... columns) {
        this.columns = columns;
    }

    public <ModelClass extends Model> From<ModelClass> from(Class<ModelClass> table) {
        StringBuilder query = new StringBuilder("SELECT ");
        if (columns.length == 0) {
            query.append('*');
        }
        for (int i = 0; i < columns.length; i++) {
            query.append(i > 0 ? ", " : "").append(columns[i].getQuery());
        }
        return new From<>(query.toString(), true, table);
    }
}
