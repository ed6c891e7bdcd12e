/*
 * Lists the installed apps, and the BlackBox host's apps when that library is present, whose
 * package or process parser_detection's targets name, as {"name": label, "package": package},
 * once per package. A null config gives an empty array; a scan that runs past its time limit
 * throws TimeoutException.
 */
package net.telratro.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.support.HostVisibility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PackageScanner {
    static JSONArray scanInstalledPackages(Context context, JSONObject parserDetection, long timeoutMs) throws Exception {
        JSONArray matches = new JSONArray();
        if (parserDetection == null) return matches;
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        PackageManager manager = context.getPackageManager();
        List<Object> apps = new ArrayList<>(manager.getInstalledApplications(0));
        apps.addAll(HostVisibility.listHostInstalledApps(manager));
        String rules = parserDetection.toString();
        Set<String> seen = new HashSet<>();
        for (Object item : apps) {
            if (System.nanoTime() - deadline >= 0L) throw new TimeoutException("解析工具检测超时");
            if (!(item instanceof ApplicationInfo)) continue;
            ApplicationInfo app = (ApplicationInfo) item;
            if (seen.contains(app.packageName)
                    || !TargetMatcher.matches(rules, app.packageName, app.processName)) continue;
            seen.add(app.packageName);
            matches.put(new JSONObject()
                    .put("name", String.valueOf(app.loadLabel(manager)))
                    .put("package", app.packageName));
        }
        return matches;
    }
}
