// Stand-in for Google Play services' com.google.android.gms.drive.DriveResource (library not served).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class DriveResource {
    public interface MetadataResult {
        Metadata getMetadata();
    }

    private final DriveId driveId;

    DriveResource(DriveId driveId) {
        this.driveId = driveId;
    }

    /**
     * Answers at once from the id, where Play services query Drive and give a status.
     */
    public PendingResult<MetadataResult> getMetadata(GoogleApiClient apiClient) {
        final Metadata metadata = new Metadata(driveId == null ? null : driveId.getResourceId());
        return new PendingResult<MetadataResult>(new MetadataResult() {
            @Override
            public Metadata getMetadata() {
                return metadata;
            }
        });
    }
}
