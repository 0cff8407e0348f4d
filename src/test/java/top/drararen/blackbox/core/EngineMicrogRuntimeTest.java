package top.drararen.blackbox.core;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;

import top.drararen.blackbox.BlackBoxCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EngineMicrogRuntimeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pinnedArtifactsInstallIntoTheRuntimeAndAChangedFileFailsThePin() throws Exception {
        File dir = folder.newFolder();
        MicrogRuntime.writeArtifacts(dir);
        File gms = new File(dir, "com.google.android.gms-250932030.apk");
        File companion = new File(dir, "com.android.vending-84022630.apk");
        assertEquals(105_948_577L, gms.length());
        assertTrue(MicrogRuntime.matchesPinnedArtifact("com.google.android.gms", gms));
        assertFalse(MicrogRuntime.matchesPinnedArtifact("com.android.vending", gms));

        BlackBoxCore core = BlackBoxCore.get();
        assertFalse(core.isMicrogRuntimeReady(0));
        assertTrue(core.prepareMicrogRuntimeMigration().success);
        assertTrue(core.installPackageAsUser(gms, 0).success);
        assertTrue(core.installPackageAsUser(companion, 0).success);
        assertTrue(core.isInstalled("com.google.android.gms", 0));
        assertTrue(core.isMicrogRuntimeReady(0));
        assertTrue(core.uninstallPackageAsUser("com.android.vending", 0));
        assertFalse(core.isMicrogRuntimeReady(0));

        try (RandomAccessFile file = new RandomAccessFile(companion, "rw")) {
            file.seek(1000);
            int value = file.read();
            file.seek(1000);
            file.write(value ^ 1);
        }
        assertFalse(MicrogRuntime.matchesPinnedArtifact("com.android.vending", companion));
        assertFalse(core.installPackageAsUser(companion, 0).success);
    }
}
