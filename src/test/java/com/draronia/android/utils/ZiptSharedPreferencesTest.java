/*
 * Checks the due-time rules in ZiptSharedPreferences by writing backdated timestamps through
 * setCustomLong. Each test starts with no stored timestamp, so both checks report due first.
 */
package com.draronia.android.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contact sync runs at most once a day and the push registration once a week. */
@RunWith(RobolectricTestRunner.class)
public class ZiptSharedPreferencesTest {

    /**
     * JUnit builds a new instance for each test, and Robolectric gives each test a fresh
     * application, so no timestamp carries over.
     */
    private final ZiptSharedPreferences preferences = new ZiptSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void globalSyncIsDueFirstThenDailyAfterASuccessfulSync() {
        assertTrue(preferences.isTimeForGlobalSync());
        preferences.setGlobalSyncDoneTimestamp();
        assertFalse(preferences.isTimeForGlobalSync());
        // Backdated by the full interval plus 1 s, so the check falls past the due time with
        // margin.
        preferences.setCustomLong(ZiptSharedPreferences.GLOBAL_SYNC_DONE, System.currentTimeMillis() - ZiptSharedPreferences.GLOBAL_SYNC_INTERVAL - 1000);
        assertTrue(preferences.isTimeForGlobalSync());
    }

    @Test
    public void pushRegistrationWaitsAWeekAfterAnUpload() {
        assertTrue(preferences.isTimeForNewPushRegistration());
        preferences.setPushRegistrationDone();
        // 6 × 24 × 3600 × 1000 = 518,400,000 ms; the final long factor makes the product a long.
        long sixDaysAgo = System.currentTimeMillis() - 6 * 24 * 3600 * 1000L;
        preferences.setCustomLong(ZiptSharedPreferences.PUSH_REGISTRATION_DONE, sixDaysAgo);
        assertFalse(preferences.isTimeForNewPushRegistration());
        // One more day back, about seven days before now, so a week has passed by the time of the
        // check.
        preferences.setCustomLong(ZiptSharedPreferences.PUSH_REGISTRATION_DONE, sixDaysAgo - 24 * 3600 * 1000L);
        assertTrue(preferences.isTimeForNewPushRegistration());
    }
}
