// Stand-in for DBFlow 2.x's Delete: DELETE FROM a table, with the rows picked by where(...).
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.structure.Model;

public class Delete {

    public <ModelClass extends Model> From<ModelClass> from(Class<ModelClass> table) {
        return new From<>("DELETE", false, table);
    }
}
