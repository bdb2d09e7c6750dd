/*
 * Runs queued contact photo downloads one at a time through a RoboSpice SpiceManager. addToQueue
 * stores items keyed by contact id. processQueue takes the first entry and runs a
 * HandleProfilePhoto request for it; when the request finishes either way, it removes that entry
 * and calls itself again until the queue is empty. The static isQueueRunning flag makes extra
 * processQueue calls return while a request is in flight, and the time the last item finishes is
 * saved as "SyncContactPhotos".
 */
package com.draronia.android.files;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.ZiptApp;
import com.draronia.android.networking.spice.CustomSpiceListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProfilePhotoHandle
{
    /**
     * LinkedHashMap keeps insertion order, so contacts added first are processed first; being
     * static, the map is shared by every caller.
     */
    private static HashMap<Long, QModel> queue = new LinkedHashMap<>();
    private static boolean isQueueRunning = false;

    public ProfilePhotoHandle()
    {}

    public static void setQueue(HashMap<Long, QModel> queue)
    {
        ProfilePhotoHandle.queue = queue;
    }

    @SuppressLint("UseSparseArrays")
    public static void addToQueue(QModel item)
    {
        // A replacement plain HashMap does not keep insertion order, so the processing order is
        // then unspecified.
        if (queue == null)
            setQueue(new HashMap<Long, QModel>());

        // A contact that is already queued keeps its first item, and later timestamps for it are
        // dropped until that item is removed.
        if (!queue.containsKey(item.getPhoneContactId()))
            queue.put(item.getPhoneContactId(), item);
    }

    // Processes queued contacts one at a time, continuing with the next when a request finishes
    public static void processQueue(final SpiceManager spiceManager, final Activity context)
    {
        try
        {
            // The flag is set before any work and cleared on each exit path and in both callbacks,
            // so only one request runs at a time.
            if (!isQueueRunning)
            {
                isQueueRunning = true;

                if (queue == null || queue.size() == 0)
                {
                    isQueueRunning = false;
                    return;
                }

                final Iterator<Map.Entry<Long, QModel>> queueIterator = queue.entrySet().iterator();
                if (!queueIterator.hasNext())
                {
                    isQueueRunning = false;
                    return;
                }

                Map.Entry<Long, QModel> entry = queueIterator.next();
                final long key = entry.getKey();

                QModel item = entry.getValue();
                if (item != null)
                {
                    final ProfilePhotoSpice.HandleProfilePhoto request = new ProfilePhotoSpice.HandleProfilePhoto(item, context);
                    spiceManager.execute(request, new CustomSpiceListener<Boolean>(context, false)
                    {
                        @Override
                        public void onRequestFailure(SpiceException spiceException)
                        {
                            super.onRequestFailure(spiceException);

                            isQueueRunning = false;
                            // The entry is removed on failure too, so a contact that fails is not
                            // retried in this run.
                            queue.remove(key);

                            // This write happens only when the removal empties the queue,
                            // recording the time the last contact finished.
                            if (queue != null && queue.size() == 0)
                                ZiptApp.getSharedPreferences().setCustomLong("SyncContactPhotos", System.currentTimeMillis());

                            // The flag was cleared above, so this recursive call can start the
                            // next entry.
                            processQueue(spiceManager, context);
                        }

                        @Override
                        public void onRequestSuccess(Boolean result)
                        {
                            super.onRequestSuccess(result);

                            isQueueRunning = false;
                            queue.remove(key);

                            if (queue != null && queue.size() == 0)
                                ZiptApp.getSharedPreferences().setCustomLong("SyncContactPhotos", System.currentTimeMillis());

                            processQueue(spiceManager, context);
                        }
                    });
                }
                else
                    isQueueRunning = false;
            }
        }
        catch (Exception e)
        {
            // Clearing the flag lets a later call start again after an error.
            isQueueRunning = false;
            e.printStackTrace();
        }
    }
}
