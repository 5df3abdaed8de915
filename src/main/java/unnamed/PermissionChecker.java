package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/** Checks a runtime permission: 1 when it is granted, 0 when not. */
public final class PermissionChecker {
    public static int check(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED ? 1 : 0;
    }
}
