/*
 * Registers three apps, then scans them with the parser_detection rules read from
 * stubs/cloud/app.json and expects only the apps matching by package or by process back, as
 * package and name pairs. It also expects an empty result for null rules and a TimeoutException
 * when the limit argument is zero.
 */
package net.telratro.sdk;

import static com.zalravio.pink.PinkExample.registerApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageScannerTest {
    @Test
    public void installedAppsAreMatchedByPackageOrProcess() throws Exception {
        registerApp("com.parser.tool", "解析工具", "com.parser.tool");
        // This app can match only through its process name, since its package is unrelated.
        registerApp("org.other", "网盘助手", "org.other:netdisk.parse.worker");
        // Expected absent from the result even though its package starts with a matched one.
        registerApp("com.parser.tool.extra", "扩展", "com.parser.tool.extra");
        Context context = RuntimeEnvironment.getApplication();
        JSONObject detection = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud/app.json")), "UTF-8"))
                .getJSONObject("parser_detection");
        JSONArray matches = PackageScanner.scanInstalledPackages(context, detection, 2000);
        // Keyed by package, so the order of the returned array does not affect the comparison.
        Map<String, String> found = new HashMap<>();
        for (int index = 0; index < matches.length(); index++) {
            found.put(matches.getJSONObject(index).getString("package"), matches.getJSONObject(index).getString("name"));
        }
        assertEquals(Map.of("com.parser.tool", "解析工具", "org.other", "网盘助手"), found);

        // Null rules give an empty array rather than an error.
        assertEquals(0, PackageScanner.scanInstalledPackages(context, null, 2000).length());
        try {
            PackageScanner.scanInstalledPackages(context, detection, 0);
            fail("scan ran past its limit");
        } catch (TimeoutException expected) {
        }
    }
}
