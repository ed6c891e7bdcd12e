/*
 * Reads the version code from the built pink.apk and rejects malformed one-entry APKs, checking
 * each IOException message exactly. apk() writes a temporary zip holding only the given entry, so
 * the manifest's bytes can be moved, cut or edited one fault at a time. The edited cases change a
 * single little-endian int in a clone of the real manifest.
 */
package net.telratro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ApkVersionReaderTest {
    private static final String MODULE = "com.zalravio.pink";
    private static final String APK = "target/pink.apk";

    /** An APK whose only entry is name with data. */
    private static String apk(String name, byte[] data) throws IOException {
        File file = File.createTempFile("module", ".apk");
        file.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(name));
            out.write(data);
        }
        return file.getPath();
    }

    private static void assertRejected(String path, String expected, String message) {
        try {
            ApkVersionReader.readVersionCode(path, expected);
            fail("read a version from " + message);
        } catch (IOException rejected) {
            assertEquals(message, rejected.getMessage());
        }
    }

    @Test
    public void readsTheVersionAndRejectsMalformedManifests() throws Exception {
        // The real APK with the matching package gives version 1; a different expected package is
        // refused.
        assertEquals(1L, ApkVersionReader.readVersionCode(APK, MODULE));
        assertRejected(APK, "com.other", "APK package does not match module: " + MODULE);
        byte[] manifest;
        try (ZipFile zip = new ZipFile(APK)) {
            manifest = zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes();
        }
        // Valid manifest bytes under the wrong entry name count as no manifest.
        assertRejected(apk("classes.dex", manifest), MODULE, "Invalid APK manifest");
        // The first 100 bytes are refused as not binary XML, while four zero bytes are refused
        // earlier, as too short.
        assertRejected(apk("AndroidManifest.xml", java.util.Arrays.copyOf(manifest, 100)), MODULE, "Not Android binary XML");
        assertRejected(apk("AndroidManifest.xml", new byte[4]), MODULE, "Short manifest");

        // Each edit starts from a fresh clone, so only one field differs from the real manifest.
        ByteBuffer edited = ByteBuffer.wrap(manifest.clone()).order(ByteOrder.LITTLE_ENDIAN);
        edited.putInt(12, Integer.MAX_VALUE);
        assertRejected(apk("AndroidManifest.xml", edited.array()), MODULE, "Invalid chunk size");
        edited = ByteBuffer.wrap(manifest.clone()).order(ByteOrder.LITTLE_ENDIAN);
        edited.putInt(16, -1);
        assertRejected(apk("AndroidManifest.xml", edited.array()), MODULE, "String pool bounds");
    }
}
