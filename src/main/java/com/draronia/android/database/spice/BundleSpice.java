/*
 * Stores and reads ZiptBundle rows. setBundle is a synchronous upsert keyed on id. It looks up the
 * stored row; on a miss it copies every field into a new model, and on a hit it copies only the
 * name, dates, balance and creation time that isUpdated reports as changed. It then writes with
 * update or save. The two getters instead queue a select on DBFlow's TransactionManager and hand
 * the result to a listener callback later; newest means highest id.
 */
package com.draronia.android.database.spice;

import android.text.TextUtils;

import com.raizlabs.android.dbflow.runtime.TransactionManager;
import com.raizlabs.android.dbflow.runtime.transaction.SelectListTransaction;
import com.raizlabs.android.dbflow.runtime.transaction.SelectSingleModelTransaction;
import com.raizlabs.android.dbflow.runtime.transaction.TransactionListenerAdapter;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.draronia.android.database.exception.DBWritingException;
import com.draronia.android.database.models.ZiptBundle;

import java.util.List;

public class BundleSpice {

    /**
     * Returns true when the bundle was new or at least one compared field changed. The row is
     * written in every case, even when nothing changed. On an existing row, minutes, period,
     * price, active and countryCount keep their stored values.
     */
    public static boolean setBundle(ZiptBundle ziptBundle) throws DBWritingException {
        boolean isSomethingWasUpdated = false;
        ZiptBundle dbZiptBundle = new Select().from(ZiptBundle.class).where(Condition.column("id").eq(ziptBundle.getId()))
                .querySingle();
        boolean dbExists = false;
        if (dbZiptBundle != null) {
            dbExists = true;
        } else {
            dbZiptBundle = new ZiptBundle();
        }

        if (!dbExists) {
            isSomethingWasUpdated = true;
            dbZiptBundle.setId(ziptBundle.getId());
            dbZiptBundle.setName(ziptBundle.getName());
            dbZiptBundle.setCreatedOn(ziptBundle.getCreatedOn());
            dbZiptBundle.setBalance(ziptBundle.getBalance());
            dbZiptBundle.setActivationDate(ziptBundle.getActivationDate());
            dbZiptBundle.setExpirationDate(ziptBundle.getExpirationDate());
            dbZiptBundle.setMinutes(ziptBundle.getMinutes());
            dbZiptBundle.setPeriod(ziptBundle.getPeriod());
            dbZiptBundle.setPrice(ziptBundle.getPrice());
            dbZiptBundle.setActive(ziptBundle.getActive());
            dbZiptBundle.setCountryCount(ziptBundle.getCountryCount());
        }

        if (isUpdated(dbZiptBundle.getName(), ziptBundle.getName()) || !dbExists) {
            isSomethingWasUpdated = true;
            dbZiptBundle.setName(ziptBundle.getName());
        }

        if (isUpdated(dbZiptBundle.getActivationDate(), ziptBundle.getActivationDate()) || !dbExists) {
            isSomethingWasUpdated = true;
            dbZiptBundle.setActivationDate(ziptBundle.getActivationDate());
        }

        if (isUpdated(dbZiptBundle.getExpirationDate(), ziptBundle.getExpirationDate()) || !dbExists) {
            isSomethingWasUpdated = true;
            dbZiptBundle.setExpirationDate(ziptBundle.getExpirationDate());
        }

        if (isUpdated(dbZiptBundle.getBalance(), ziptBundle.getBalance()) || !dbExists) {
            isSomethingWasUpdated = true;
            dbZiptBundle.setBalance(ziptBundle.getBalance());
        }

        if (isUpdated(dbZiptBundle.getCreatedOn(), ziptBundle.getCreatedOn()) || !dbExists) {
            isSomethingWasUpdated = true;
            dbZiptBundle.setCreatedOn(ziptBundle.getCreatedOn());
        }

        // Any write failure is printed and rethrown as DBWritingException, so the return below is
        // reached only after a successful write.
        try {

            if (dbExists) {
                dbZiptBundle.update();
            } else {
                dbZiptBundle.save();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DBWritingException();
        }
        return isSomethingWasUpdated;
    }

    /**
     * Counts as a change only when the new value is non-empty and either the old one is empty or
     * different. So ("", "x") and ("x", "y") give true, while ("x", "") and (null, null) give
     * false: an incoming empty value never clears a stored one.
     */
    public static boolean isUpdated(String oldS, String newS) {
        if (TextUtils.isEmpty(oldS) && !TextUtils.isEmpty(newS)) {
            return true;
        }
        if (!TextUtils.isEmpty(oldS) && !TextUtils.isEmpty(newS)) {
            if (!oldS.equals(newS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queues a query for the three bundles with the highest ids, highest first. The caller returns
     * before the result exists. A null listener just drops the result.
     */
    public static void getMyLastThreeBundles(final OnBundleListFetched listener) {
        TransactionManager.getInstance()
                .addTransaction(
                        new SelectListTransaction<>(new Select().from(ZiptBundle.class).orderBy(false, "id").limit(3), new TransactionListenerAdapter<List<ZiptBundle>>() {
                            @Override
                            public void onResultReceived(List<ZiptBundle> ziptBundleList) {
                                if (listener != null) {
                                    listener.onBundleListFetched(ziptBundleList);
                                }
                            }
                        }));
    }

    /**
     * Like getMyLastThreeBundles, but limited to the single highest-id bundle.
     */
    public static void getMyCurrentBundle(final OnBundleFetched listener) {
        TransactionManager.getInstance()
                .addTransaction(
                        new SelectSingleModelTransaction<ZiptBundle>(new Select().from(ZiptBundle.class).orderBy(false, "id").limit(1), new TransactionListenerAdapter<ZiptBundle>() {
                            @Override
                            public void onResultReceived(ZiptBundle ziptBundle) {
                                if (listener != null) {
                                    listener.onBundleFetched(ziptBundle);
                                }
                            }
                        }) {
                        });
    }

    public interface OnBundleListFetched {
        void onBundleListFetched(List<ZiptBundle> ziptBundleList);
    }

    public interface OnBundleFetched {
        void onBundleFetched(ZiptBundle ziptBundle);
    }
}
