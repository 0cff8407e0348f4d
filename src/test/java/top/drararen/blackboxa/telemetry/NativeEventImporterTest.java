/*
 * Checks that NativeEventImporter.take returns the JSON lines of a rotated snapshot in the app's
 * telemetry folder, deletes that snapshot, and leaves the live log in place.
 */
package top.drararen.blackboxa.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeEventImporterTest {
    @Test
    public void takesRenamedSnapshotsAndLeavesTheLiveFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File directory = new File(app.getFilesDir(), "telemetry");
        directory.mkdirs();
        // The native writer has opened its file but written nothing yet, so it is not rotated.
        File live = new File(directory, "native-events.log");
        assertTrue(live.createNewFile());
        File snapshot = new File(directory, "native-events.0f1e.log");
        // The file holds one JSON object per line, each ending in a newline.
        Files.write(snapshot.toPath(), "{\"id\":\"n1\",\"type\":\"crash\"}\n"
                .getBytes(StandardCharsets.UTF_8));

        List<JSONObject> events = NativeEventImporter.take(app);

        assertEquals(1, events.size());
        assertEquals("n1", events.get(0).getString("id"));
        // Deleting what was read means a later take cannot return n1 a second time.
        assertFalse(snapshot.exists());
        // The empty live file must not be removed or renamed, even though the importer reads the
        // same folder.
        assertTrue(live.exists());
    }
}
