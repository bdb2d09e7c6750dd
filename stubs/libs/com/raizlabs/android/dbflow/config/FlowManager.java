// Stand-in for DBFlow 2.x's FlowManager: opens the app's one database (ZiptDatabase) and hands out the adapters
// and type converters. GeneratedDatabaseHolder lists the adapters the annotation processor would have found.
package com.raizlabs.android.dbflow.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draronia.android.database.ZiptDatabase;
import com.raizlabs.android.dbflow.converter.BooleanConverter;
import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.structure.BaseQueryModel;
import com.raizlabs.android.dbflow.structure.Model;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.QueryModelAdapter;
import com.raizlabs.android.dbflow.structure.container.ModelContainerAdapter;

import java.util.Collections;
import java.util.Map;

public final class FlowManager {

    private static final Map<Class<?>, TypeConverter<?, ?>> CONVERTERS =
            Collections.<Class<?>, TypeConverter<?, ?>>singletonMap(Boolean.class, new BooleanConverter());

    private static Context context;
    private static SQLiteOpenHelper helper;

    private FlowManager() {
    }

    /**
     * Opens ZiptDatabase for this application, creating the tables on first use. Calling it again with the same
     * application does nothing.
     */
    public static synchronized void init(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (helper != null && FlowManager.context == application) {
            return;
        }
        if (helper != null) {
            helper.close();
        }
        FlowManager.context = application;
        helper = new SQLiteOpenHelper(application, ZiptDatabase.NAME + ".db", null, ZiptDatabase.VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                createTables(db);
            }
        };
        helper.getWritableDatabase();
    }

    /**
     * Every creation query is CREATE TABLE IF NOT EXISTS, so an upgrade adds the tables that are new.
     */
    private static void createTables(SQLiteDatabase db) {
        for (ModelAdapter<?> adapter : GeneratedDatabaseHolder.MODEL_ADAPTERS.values()) {
            db.execSQL(adapter.getCreationQuery());
        }
    }

    public static synchronized SQLiteDatabase getWritableDatabase() {
        if (helper == null) {
            throw new IllegalStateException("FlowManager.init(Context) has not been called");
        }
        return helper.getWritableDatabase();
    }

    @SuppressWarnings("unchecked")
    public static <M extends Model> ModelAdapter<M> getModelAdapter(Class<M> model) {
        return (ModelAdapter<M>) require(GeneratedDatabaseHolder.MODEL_ADAPTERS.get(model), model);
    }

    @SuppressWarnings("unchecked")
    public static <Q extends BaseQueryModel> QueryModelAdapter<Q> getQueryModelAdapter(Class<Q> queryModel) {
        return (QueryModelAdapter<Q>) require(GeneratedDatabaseHolder.QUERY_MODEL_ADAPTERS.get(queryModel), queryModel);
    }

    @SuppressWarnings("unchecked")
    public static <M extends Model> ModelContainerAdapter<M> getContainerAdapter(Class<M> model) {
        return (ModelContainerAdapter<M>) require(GeneratedDatabaseHolder.CONTAINER_ADAPTERS.get(model), model);
    }

    private static <A> A require(A adapter, Class<?> model) {
        if (adapter == null) {
            throw new IllegalArgumentException(model.getName() + " is not a table of " + ZiptDatabase.NAME);
        }
        return adapter;
    }

    /**
     * The converter that stores values of this class, or null when SQLite takes the value as it is.
     */
    @SuppressWarnings("rawtypes")
    public static TypeConverter getTypeConverterForClass(Class<?> type) {
        return CONVERTERS.get(type);
    }
}
