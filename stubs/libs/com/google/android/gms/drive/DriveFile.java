// Stand-in for Google Play services' com.google.android.gms.drive.DriveFile (library not served).
package com.google.android.gms.drive;

public class DriveFile extends DriveResource {
    DriveFile(DriveId driveId) {
        super(driveId);
    }
}
