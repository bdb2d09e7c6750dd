/*
 * Keeps the app's folders on external storage and saves contact photos, the user's own avatar and
 * location images into them. init builds the folder tree. The getters resolve paths under it,
 * choose visible or dot-prefixed media folders from the "saveMediaToGallery" preference, and
 * return null whenever storage isn't mounted. The photo savers re-encode images as JPEG through
 * saveAsJpeg and name them "<timestamp>_<contact id>.jpg" or "<timestamp>_me.jpg". Once the new
 * file exists, they delete the file for the previous timestamp.
 */
package com.draronia.android.files;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.draronia.android.ZiptApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LocalFilesManagement
{
	public static void init()
	{
		// The parent "Zipt/" must be created first, because createLocalFolder uses mkdir, which
		// makes only the last path segment and fails if the parent is missing. Results are
		// ignored, so unmounted storage simply leaves the folders uncreated.
		createLocalFolder("Zipt/");
		createLocalFolder("Zipt/.ProfileImages/");
		createLocalFolder("Zipt/Zipt Audio/", false);
		createLocalFolder("Zipt/Zipt Image/", false);
		createLocalFolder("Zipt/Zipt Video/", false);

		// Passing true adds an empty ".nofile" file inside each of these dot-prefixed folders.
		createLocalFolder("Zipt/.Image/",true);
		createLocalFolder("Zipt/.Audio/",true);
		createLocalFolder("Zipt/.Video/",true);
	}

	private static boolean createLocalFolder(String localFolder)
	{
		return createLocalFolder(localFolder,false);
	}

	/**
	 * Returns true when the folder already exists or mkdir creates it, and false when storage
	 * isn't mounted or mkdir fails. createNewFile leaves an existing marker alone, and a failure
	 * writing it is only printed, so the result stays true.
	 */
	private static boolean createLocalFolder(String localFolder, boolean isNoFile)
	{
		boolean success = false;
		if (isMounted())
		{
			String fullPath = Environment.getExternalStorageDirectory() + "/" + localFolder;
			File folder = new File(fullPath);
			if (folder.exists())
				success = true;
			else
				success = folder.mkdir();

			if(success && isNoFile){
				File nf = new File(fullPath,".nofile");
				try
				{
					nf.createNewFile();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

		}

		return success;
	}

	public static String getLocalFolder()
	{
		if (!isMounted())
			return null;

		return new File(Environment.getExternalStorageDirectory() + "/Zipt/").getAbsolutePath();
	}

	public static String getAudioFolder()
	{
		if (!isMounted())
			return null;

		// True picks the visible "Zipt Audio" folder and false the dot-prefixed ".Audio" one; this
		// method creates neither, init does.
		return ZiptApp.getSharedPreferences().getCustomBoolean("saveMediaToGallery") ? new File(getLocalFolder() + "/Zipt Audio/").getAbsolutePath() : new File(getLocalFolder() + "/.Audio/").getAbsolutePath();
	}

	public static String getImageFolder()
	{
		if (!isMounted())
			return null;

		return ZiptApp.getSharedPreferences().getCustomBoolean("saveMediaToGallery") ? new File(getLocalFolder() + "/Zipt Image/").getAbsolutePath() : new File(getLocalFolder() + "/.Image/").getAbsolutePath();
	}

	public static String getVideoFolder()
	{
		if (!isMounted())
			return null;

		return ZiptApp.getSharedPreferences().getCustomBoolean("saveMediaToGallery") ? new File(getLocalFolder() + "/Zipt Video/").getAbsolutePath() : new File(getLocalFolder() + "/.Video/").getAbsolutePath();
	}

	public static String getProfileImagesFolder()
	{
		if (!isMounted())
			return null;

		return new File(getLocalFolder() + "/.ProfileImages/").getAbsolutePath();
	}

	public static String checkAndSaveProfileImage(long phoneContactId, String timestamp, String oldTimeStamp, Context context)
	{
		// For example, timestamp "1700" and contact 42 give ".../.ProfileImages/1700_42.jpg".
		String fileName = getProfileImagesFolder() + "/" + timestamp + "_" + phoneContactId + ".jpg";

		try
		{
			// Checks that the contact has a photo data row before opening the photo; no row or a
			// null cursor returns null without touching any file.
			Cursor cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
			                                                null,
			                                                ContactsContract.Data.CONTACT_ID
					                                                + "=" + phoneContactId + " AND "
					                                                + ContactsContract.Data.MIMETYPE
					                                                + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
					                                                + "'", null, null);

			if (cur == null)
				return null;

			if (!cur.moveToFirst())
			{
				cur.close();
				return null;
			}

			cur.close();

			// Reads the photo through the contact's "photo" sub-URI, then decodes it and
			// re-encodes it as JPEG at quality 100.
			Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, phoneContactId);
			Uri photoUri = Uri.withAppendedPath(person, "photo");
			AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(photoUri, "r");

			if (fd != null)
			{
				try
				{
					saveAsJpeg(fd.createInputStream(), fileName);
				}
				finally
				{
					fd.close();
				}
			}
		}
		catch (Exception e)
		{
			// Any failure in the query, open or save returns null and leaves the old-timestamp
			// file in place.
			return null;
		}

		File file = new File(fileName);
		// The file may exist from an earlier run even if nothing was written now. Either way its
		// path is returned, and the old-timestamp file is removed first.
		if (file.exists())
		{

			if (!TextUtils.isEmpty(oldTimeStamp))
			{
				final String photoFileName = getProfileImagesFolder() + "/" + oldTimeStamp + "_" + phoneContactId + ".jpg";
				deleteFile(photoFileName);
			}

			return file.getAbsolutePath();
		}

		return null;
	}

	public static String saveMeAvatar(Uri avatarUri, String avatarPath, long newTimestamp, String oldTimeStamp, Context context)
	{
		String retVal = null;
		String fileName = getProfileImagesFolder() + "/" + newTimestamp + "_me.jpg";

		// A file path takes priority over the URI. If both are absent nothing is written, and the
		// result depends only on whether the file already exists.
		if (!TextUtils.isEmpty(avatarPath))
		{
			try
			{
				saveAsJpeg(new FileInputStream(avatarPath), fileName);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Removes a partly written file so the exists check below doesn't return it.
				deleteFile(fileName);
			}
		}
		else if (avatarUri != null)
		{
			try
			{
				AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(avatarUri, "r");
				if (fd != null)
				{
					try
					{
						saveAsJpeg(fd.createInputStream(), fileName);
					}
					finally
					{
						fd.close();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				deleteFile(fileName);
			}
		}

		File file = new File(fileName);
		if (file.exists())
		{

			if (!TextUtils.isEmpty(oldTimeStamp))
			{
				final String photoFileName = getProfileImagesFolder() + "/" + oldTimeStamp + "_me.jpg";
				deleteFile(photoFileName);
			}

			retVal = file.getAbsolutePath();
		}
		return retVal;
	}

	public static String saveLocationPhoto(Bitmap bitmap)
	{
		String retVal = null;
		// The name uses the current milliseconds, in the image folder chosen by the gallery
		// preference.
		String fileName = getImageFolder() + "/" + System.currentTimeMillis() + "_location.jpg";

		FileOutputStream fos = null;

		try
		{
			fos = new FileOutputStream(fileName);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			// The path is returned whenever compress doesn't throw; the stream is closed in
			// finally either way.
			retVal = fileName;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (fos != null)
				{
					fos.close();
				}
			}
			catch (IOException e)
			{}
		}
		return retVal;
	}

	/**
	 * Decodes the image in the stream and writes it to fileName as a JPEG. Both streams are
	 * closed, also when decoding or writing fails.
	 */
	private static void saveAsJpeg(InputStream is, String fileName) throws IOException
	{
		try (InputStream in = is)
		{
			// If decodeStream can't read the data it returns null, and compress then throws
			// NullPointerException after the output file was opened. saveMeAvatar deletes that
			// file in its catch.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			try (FileOutputStream fos = new FileOutputStream(fileName))
			{
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			}
		}
	}

	public static boolean isMounted()
	{
		String state = Environment.getExternalStorageState();

		// Read-only media counts as not mounted, so the getters and deleteFile treat it like
		// missing storage.
		if (state.equals(Environment.MEDIA_MOUNTED))
			return true;
		else
			return false;
	}

	public static void deleteFile(String filePath)
	{
		if (isMounted())
		{
			File file = new File(filePath);
			// Missing files and unmounted storage are skipped silently, and the result of delete
			// is not checked.
			if (file.exists())
				file.delete();


		}
	}
}
