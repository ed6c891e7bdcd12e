/*
 * Finds a module package's version code by reading an APK, trying three sources in order and
 * returning the first that works. The sources are an explicitly bound path, then APK paths found
 * in the anchor class's loader description, then the installed package's source APK. Each success
 * is logged with its source.
 */
package net.telratro.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModuleVersionResolver {

    public static long getModuleVersion(Context context, String modulePackage, String frameworkBoundApkPath, Class<?> loaderAnchor) throws IOException {
        if (modulePackage == null || modulePackage.isEmpty()) throw new IOException("Missing module package");

        // A bound path is used on its own: a read failure here propagates instead of falling
        // through to the other sources.
        if (frameworkBoundApkPath != null && !frameworkBoundApkPath.trim().isEmpty()) {
            long version = ApkVersionReader.readVersionCode(frameworkBoundApkPath, modulePackage);
            Log.i("CloudXpUpdates", "MODULE_VERSION source=framework version=" + version);
            return version;
        }

        // Look for the module APK among the paths listed by the class loader.
        if (loaderAnchor != null && loaderAnchor.getClassLoader() != null) {
            // Scans the loader's text for quoted paths ending in .apk. Paths that fail to read as
            // this package are skipped, and two different matching paths throw instead of picking
            // one.
            Matcher matcher = Pattern.compile("\"([^\"]+\\.apk)\"")
                    .matcher(loaderAnchor.getClassLoader().toString());
            String matchedPath = null;
            long matchedVersion = 0L;
            while (matcher.find()) {
                String apkPath = matcher.group(1);
                try {
                    long version = ApkVersionReader.readVersionCode(apkPath, modulePackage);
                    if (matchedPath != null && !matchedPath.equals(apkPath)) {
                        throw new IllegalStateException("Multiple module APKs; bind the loaded APK path explicitly");
                    }
                    matchedPath = apkPath;
                    matchedVersion = version;
                } catch (IOException ignored) {
                }
            }
            if (matchedPath != null) {
                Log.i("CloudXpUpdates", "MODULE_VERSION source=classloader version=" + matchedVersion);
                return matchedVersion;
            }
        }

        // The last resort is the package manager's sourceDir; any failure, including an unknown
        // package, becomes an IOException with the cause attached.
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(modulePackage, 0);
            long version = ApkVersionReader.readVersionCode(app.sourceDir, modulePackage);
            Log.i("CloudXpUpdates", "MODULE_VERSION source=installed-apk version=" + version);
            return version;
        } catch (Exception e) {
            throw new IOException("Cannot read module APK version; bind the actual loaded module path", e);
        }
    }
}
