// Stand-in for DBFlow 2.x's BaseQueryModel: base of the classes a custom query (queryCustomList/Single) fills
// through their $QueryModelAdapter. Such classes have no table, so they are not Models.
package com.raizlabs.android.dbflow.structure;

public abstract class BaseQueryModel {
}
