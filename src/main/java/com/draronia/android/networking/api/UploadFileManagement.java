/*
 * Uploads a JPEG image with progress by extending the chat uploader, which sends it in the
 * multipart part "file". It swaps in the CRM bearer headers and turns the JSON answer into the
 * stored image's URL. The nested BackgroundUploader adapts the chat callbacks to the listener
 * interface here, and its onUploaded override runs on the background thread before onResponse. Its
 * result is the URL, and it can first save that URL as the own profile photo.
 */
package com.draronia.android.networking.api;

import android.content.Context;

import com.draronia.android.database.spice.UsersSpice;
import com.draronia.android.models.crm.FileUploadResponse;
import com.draronia.android.networking.NetworkUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.springframework.http.HttpHeaders;

/**
 * Upload of the profile photo to the CRM (me/upload-image): the chat uploader's multipart POST
 * with the CRM bearer token. The server answers with FileUploadResponse; the URL of the stored
 * image (data[0].images.original) reaches onResponse.
 */
public class UploadFileManagement {

    /**
     * Mirrors the chat uploader's callbacks one for one, except that onStart is named
     * onStartUpload.
     */
    public interface OnUploadResponse {
        void onStartUpload();

        void onSetMax(int maxProgress);

        void onProgress(int progress);

        void onFinishUpload();

        void onResponse(boolean isSuccess, String path);
    }

    public static class BackgroundUploader extends com.draronia.android.networking.api.chat.UploadFileManagement.BackgroundUploader {

        private boolean saveToProfile;
        private Context context;

        /**
         * @param saveToProfile also store the new image URL as the own profile photo in the local DB
         */
        public BackgroundUploader(String url, File file, final OnUploadResponse listener, boolean saveToProfile, Context context) {
            // The anonymous adapter forwards every callback unchanged. A null name means no "name"
            // part is written, and true puts the file in the part "file". The listener is
            // captured, so a null listener throws at the first callback in onPreExecute.
            super(url, file, "image/jpeg", null, true, new com.draronia.android.networking.api.chat.UploadFileManagement.OnUploadResponse() {
                @Override
                public void onStart() {
                    listener.onStartUpload();
                }

                @Override
                public void onSetMax(int max) {
                    listener.onSetMax(max);
                }

                @Override
                public void onProgress(int progress) {
                    listener.onProgress(progress);
                }

                @Override
                public void onFinishUpload() {
                    listener.onFinishUpload();
                }

                @Override
                public void onResponse(boolean isSuccess, String result) {
                    listener.onResponse(isSuccess, result);
                }
            });
            this.saveToProfile = saveToProfile;
            this.context = context;
        }

        @Override
        protected HttpHeaders getHeaders() {
            // These headers are copied onto the connection first; the uploader then sets its own
            // multipart Content-Type, which replaces any Content-Type in this set.
            return NetworkUtils.getCRMBearerAuthorizationHeaders();
        }

        @Override
        protected String onUploaded(String body) throws Exception {
            // A parse error, an empty data list or a missing images object throws here; the
            // uploader catches it and reports failure with a null result.
            FileUploadResponse response = new ObjectMapper().readValue(body, FileUploadResponse.class);
            String imageUrl = response.data.get(0).images.original;
            if (saveToProfile) {
                // The DB write happens before the URL is returned, so a throw here also makes the
                // whole upload count as failed.
                UsersSpice.saveMeDataToLocalDB(context, null, null, null, null, null, null, null, null, null, null,
                        imageUrl, null, null, null, null);
            }
            return imageUrl;
        }
    }
}
