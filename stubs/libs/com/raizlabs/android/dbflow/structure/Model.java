// Stand-in for DBFlow 2.x's Model interface (com.raizlabs.android.dbflow.structure).
package com.raizlabs.android.dbflow.structure;

public interface Model {

    void save();

    void delete();

    void update();

    void insert();

    boolean exists();
}
