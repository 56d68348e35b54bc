// Stand-in for com.gun0912.tedpermission 2.x (not served): told whether the permissions are held.
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
