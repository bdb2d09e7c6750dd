/*
 * Sends multipart/form-data by hand over HttpURLConnection inside an AsyncTask, reporting progress
 * in bytes. onPreExecute reports the start and the file size. doInBackground builds the part
 * headers and the closing delimiter as bytes, fixes the total length, streams the file between
 * them and publishes the bytes sent. onPostExecute then reports the finish and the result.
 * Subclasses override getHeaders for authentication and onUploaded to turn the answer body into
 * the result. isSuccess is written in the background and read afterwards in onPostExecute.
 */
package com.draronia.android.networking.api.chat;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.draronia.android.networking.NetworkUtils;
import com.draronia.android.utils.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpHeaders;

/**
 * Multipart uploads to the chat server with progress. A file upload sends the file in the part
 * "file" (the server answers with UploadFileResult JSON); a conversation update sends the new name
 * in "name" and the picture, if any, in "avatar". The listener is called on the main thread.
 */
public class UploadFileManagement {

    /**
     * The calls come in this order: onStart, onSetMax, zero or more onProgress, onFinishUpload,
     * then onResponse.
     */
    public interface OnUploadResponse {
        void onStart();

        /**
         * The size in bytes of what will be sent.
         */
        void onSetMax(int max);

        /**
         * Bytes sent so far.
         */
        void onProgress(int progress);

        void onFinishUpload();

        /**
         * On success, result is the body of the server's answer; on failure it is null.
         */
        void onResponse(boolean isSuccess, String result);
    }

    /**
     * AsyncTask runs each instance once, so every upload needs a new uploader.
     */
    public static class BackgroundUploader extends AsyncTask<Void, Integer, String> {

        /**
         * Multipart lines must end in CRLF, both in part headers and around the boundaries.
         */
        private static final String LINE_END = "\r\n";

        private String url;
        private File file;
        private String mimeType;
        private String name;
        private boolean isFileUpload;
        private OnUploadResponse listener;
        /**
         * Stays false unless the answer is 2xx and onUploaded returns, so every early return or
         * exception reports failure.
         */
        private boolean isSuccess;

        public BackgroundUploader(String url, File file, String mimeType, OnUploadResponse listener) {
            // No name part, and the file goes in the part "file".
            this(url, file, mimeType, null, true, listener);
        }

        /**
         * @param file         may be null when only the name changes
         * @param isFileUpload true: the file goes in the part "file"; false: in "avatar"
         */
        public BackgroundUploader(String url, File file, String mimeType, String name, boolean isFileUpload, OnUploadResponse listener) {
            this.url = url;
            this.file = file;
            this.mimeType = mimeType;
            this.name = name;
            this.isFileUpload = isFileUpload;
            this.listener = listener;
        }

        /**
         * Hook for subclasses; any Content-Type in these headers is later replaced by the
         * multipart one with the boundary.
         */
        protected HttpHeaders getHeaders() {
            return NetworkUtils.getMessengerMultiPartHeaders();
        }

        /**
         * Runs in the background on a 2xx answer; what it returns reaches onResponse. A throw makes
         * the upload count as failed.
         */
        protected String onUploaded(String body) throws Exception {
            // Returns the body unchanged; subclasses parse it here, and a throw turns the upload
            // into a failure.
            return body;
        }

        @Override
        protected void onPreExecute() {
            listener.onStart();
            // The max counts only the file's bytes, not the part headers or the tail, so progress
            // reaches max exactly when the file has been sent; with no file it is 0.
            listener.onSetMax(file != null ? (int) file.length() : 0);
        }

        @Override
        protected String doInBackground(Void... params) {
            // A fresh random boundary for each upload, which keeps it from matching bytes inside
            // the file.
            String boundary = UUID.randomUUID().toString();
            StringBuilder head = new StringBuilder();
            // A null or empty name writes no name part; with no file either, the body is only the
            // closing delimiter.
            if (!TextUtils.isEmpty(name)) {
                head.append("--").append(boundary).append(LINE_END)
                        .append("Content-Disposition: form-data; name=\"name\"").append(LINE_END)
                        .append("Content-Type: text/plain; charset=UTF-8").append(LINE_END).append(LINE_END)
                        .append(name).append(LINE_END);
            }
            if (file != null) {
                // The part header ends with a blank line, and the file's bytes follow it directly
                // with no encoding.
                head.append("--").append(boundary).append(LINE_END)
                        .append("Content-Disposition: form-data; name=\"").append(isFileUpload ? "file" : "avatar")
                        .append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END)
                        .append("Content-Type: ").append(mimeType).append(LINE_END).append(LINE_END);
            }
            // Head and tail are turned into bytes before connecting, so the exact body length is
            // known in advance.
            byte[] headBytes = head.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            // The leading CRLF ends the file content before the closing delimiter. Without a file
            // it is left out, because the name part already ends in CRLF. With boundary b the tail
            // is "\r\n--b--\r\n".
            byte[] tailBytes = ((file != null ? LINE_END : "") + "--" + boundary + "--" + LINE_END)
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8);

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(Tools.backend(url)).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(60000);
                for (Map.Entry<String, List<String>> header : getHeaders().entrySet()) {
                    for (String value : header.getValue()) {
                        connection.addRequestProperty(header.getKey(), value);
                    }
                }
                // Set after the hook headers, so it replaces any Content-Type they added.
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                long fileLength = file != null ? file.length() : 0;
                // The body is streamed, not buffered. The declared length must equal what is
                // written: head 150, file 10000 and tail 42 give 10192. Writing more or fewer
                // bytes throws, so the file must not change size during the upload.
                connection.setFixedLengthStreamingMode(headBytes.length + fileLength + tailBytes.length);

                OutputStream out = connection.getOutputStream();
                out.write(headBytes);
                if (file != null) {
                    InputStream in = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int sent = 0;
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            sent += read;
                            // Publishes the running total, not the chunk size, and AsyncTask
                            // delivers it on the main thread.
                            publishProgress(sent);
                        }
                    } finally {
                        in.close();
                    }
                }
                out.write(tailBytes);
                out.close();

                int status = connection.getResponseCode();
                // Any status outside 200 to 299 returns null with isSuccess still false, and the
                // answer body is not read.
                if (status / 100 != 2) {
                    return null;
                }
                InputStream responseStream = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = responseStream.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                responseStream.close();
                // The hook runs on the background thread with the body decoded as UTF-8.
                String result = onUploaded(body.toString("UTF-8"));
                // Set only after the hook returns, so a throw from it leaves the upload marked
                // failed.
                isSuccess = true;
                return result;
            } catch (Exception e) {
                // A connection, write, read or hook exception reports failure with a null result.
                e.printStackTrace();
                return null;
            } finally {
                if (connection != null) {
                    // Runs on every path, including the early return for non-2xx answers.
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            listener.onProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            listener.onFinishUpload();
            // onFinishUpload always comes first, on success or failure, then onResponse with the
            // outcome.
            listener.onResponse(isSuccess, result);
        }
    }
}
