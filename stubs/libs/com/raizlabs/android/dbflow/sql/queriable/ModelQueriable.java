// Stand-in for DBFlow 2.x's ModelQueriable: a query that loads models of its table (what the select transactions run).
package com.raizlabs.android.dbflow.sql.queriable;

import java.util.List;

public interface ModelQueriable<ModelClass> {

    List<ModelClass> queryList();

    ModelClass querySingle();
}
