// Stand-in for the token look-up of play-services-auth that GoogleAccountCredential makes (needs
// the Play services app): hands out a local token for the account, good only for the local Drive
// replacement (see localdrive.LocalDriveServer).
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    public int getConnectionStatusCode() {
        return 0;
    }
}
