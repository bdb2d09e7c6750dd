// Stand-in for Google Play services' com.google.android.gms.drive.DriveApi (library not served).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

public class DriveApi {
    DriveApi() {
    }

    public DriveFile getFile(GoogleApiClient apiClient, DriveId id) {
        return new DriveFile(id);
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }
}
