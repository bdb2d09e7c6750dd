// Stand-in for DBFlow 2.x's ModelContainer: a column-name keyed view of one row of a model's table.
package com.raizlabs.android.dbflow.structure.container;

import com.raizlabs.android.dbflow.structure.Model;

public interface ModelContainer<ModelClass extends Model, DataClass> {

    Object getValue(String columnName);

    void put(String columnName, Object value);
}
