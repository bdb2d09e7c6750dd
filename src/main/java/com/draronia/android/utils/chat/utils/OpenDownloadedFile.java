/*
 * Declares two static dialog helpers taking a file or a vCard string plus a context; both bodies
 * are empty.
 */
package com.draronia.android.utils.chat.utils;

import android.content.Context;

import java.io.File;

public class OpenDownloadedFile {

    public static void downloadedFileDialog(final File destinationFile, final Context context){
    }

    public static void selectedContactDialog(final String vCardString, final Context context){
    }

}
