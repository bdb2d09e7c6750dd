// Stand-in for DBFlow 2.x's SQLCondition: one piece of a WHERE / ON clause.
package com.raizlabs.android.dbflow.sql.builder;

import java.util.List;

public interface SQLCondition {

    /**
     * Appends this condition's SQL to {@code query}; every value goes in as "?" and is added to {@code args}.
     */
    void appendConditionToQuery(StringBuilder query, List<String> args);
}
