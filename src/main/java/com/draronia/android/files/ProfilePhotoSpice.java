/*
 * Background request that looks up the user row for a queued contact by phoneContactId, saves the
 * contact's photo through LocalFilesManagement and stores the file path on that row. It yields
 * true only when the row exists and a non-empty path comes back, and false otherwise. When the row
 * is missing, no contacts query runs.
 */
package com.draronia.android.files;

import android.content.Context;
import android.text.TextUtils;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.draronia.android.database.models.Users;
import com.draronia.android.networking.spice.CustomSpiceRequest;

public class ProfilePhotoSpice
{
    public static class HandleProfilePhoto extends CustomSpiceRequest<Boolean>
    {
        private Context ctx;
        private QModel item;

        public HandleProfilePhoto(QModel item, Context context)
        {
            super(Boolean.class);

            this.ctx = context;
            this.item = item;
        }

        @Override
        public Boolean loadDataFromNetwork() throws Exception
        {
            Users contact = new Select().from(Users.class).where(Condition.column("phoneContactId").eq(item.getPhoneContactId())).querySingle();

            if (contact != null)
            {
                final String filePath = LocalFilesManagement.checkAndSaveProfileImage(item.getPhoneContactId(), item.getTimestamp(), item.getOldTimeStamp(), ctx);
                // A null or empty path means no photo was saved, so the row keeps its previous
                // path.
                if (!TextUtils.isEmpty(filePath))
                {
                    contact.setUserPhotoRawPath(filePath);
                    contact.update();
                    return true;
                }
            }

            return false;
        }
    }
}
