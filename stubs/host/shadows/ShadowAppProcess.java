/*
 * Robolectric shadow standing in for the device's process id. A device gives every process a pid;
 * Robolectric's ShadowProcess answers 0 unless a test sets one, and the SDK takes a pid of 0 for
 * "not the app's main process". This one answers with this JVM's own pid, so an Application whose
 * onCreate starts the SDK runs as it does on a device. Attach it with @Config(shadows = ...).
 */
package shadows;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@Implements(Process.class)
public class ShadowAppProcess extends ShadowProcess {

    @Implementation
    protected static int myPid() {
        return (int) ProcessHandle.current().pid();
    }
}
