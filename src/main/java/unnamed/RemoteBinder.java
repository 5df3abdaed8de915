/*
 * A Binder that acts as its own IInterface, returning itself from asBinder.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class RemoteBinder extends Binder implements IInterface {
    public final IBinder asBinder() {
        return this;
    }
}
