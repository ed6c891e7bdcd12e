/*
 * Decides whether the current package or process is named in the config's "targets" array. Each
 * entry compares value with the package name (the default field) or the process name, either
 * exactly (the default) or by substring. The first hit returns true. Malformed JSON or any
 * exception gives false.
 */
package net.telratro.sdk;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TargetMatcher {
    public static boolean matches(String rawConfig, String packageName, String processName) {
        try {
            JSONArray targets = new JSONObject(rawConfig).optJSONArray("targets");
            if (targets == null || targets.length() == 0) return false;
            for (int i = 0; i < targets.length(); i++) {
                JSONObject target = targets.getJSONObject(i);
                // getString throws when value is missing, which ends the whole scan with false
                // even if a later entry would match.
                String value = target.getString("value");
                String mode = target.optString("match", "exact");
                String field = target.optString("field", "package");
                // Skips empty values, values over 180 characters, values containing a '*', and
                // unknown fields. Any mode other than "contains" or "exact" matches nothing. For
                // example, {"value":"com.a","match":"contains"} matches package "com.a.b".
                if (value.isEmpty() || value.length() > 180 || value.contains("*")
                        || (!"process".equals(field) && !"package".equals(field))) continue;
                String current = "process".equals(field) ? processName : packageName;
                if (current != null && ("contains".equals(mode) ? current.contains(value)
                        : "exact".equals(mode) && current.equals(value))) return true;
            }
        } catch (Exception | LinkageError error) {
            return false;
        }
        return false;
    }
}
