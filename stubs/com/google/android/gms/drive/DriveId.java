// Stand-in for the Google Drive Android API's DriveId (the retired gms-drive library, not served):
// the app only declares fields of this type and never fills them.
package com.google.android.gms.drive;

public class DriveId {
}
