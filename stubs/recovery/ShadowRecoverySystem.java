/*
 * Stand-in for the device's recovery system (not Android's own): Robolectric's host has no
 * recovery service, so RecoverySystem.installPackage fails inside the framework. This shadow
 * records the package that recovery would install and asks the device to reboot into
 * recovery, as the real call ends. Named in src/test/resources/robolectric.properties.
 */
package recovery;

import android.content.Context;
import android.os.PowerManager;
import android.os.RecoverySystem;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {

    private static File installedPackage;

    @Implementation
    protected static void installPackage(Context context, File packageFile) throws IOException {
        installedPackage = packageFile.getCanonicalFile();
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot("recovery-update");
    }

    /** The package that the last installPackage handed to recovery, or null. */
    public static File getInstalledPackage() {
        return installedPackage;
    }

    @Resetter
    public static void reset() {
        installedPackage = null;
    }
}
