package com.zalravio.pink;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class ConfigStore {
    private static final String NAME = "pink_configs";
    private static final int MAX_BYTES = 4 * 1024 * 1024;
    private static final Pattern FILE = Pattern.compile(
            "current\\.json|profile-[0-9]{1,20}\\.json");
    private static SharedPreferences preferences;

    private ConfigStore() {
    }

    static void configure(Context context) {
        Context application = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        ArrayList<String> roots = new ArrayList<>();
        addRoot(roots, application.getFilesDir());
        addRoot(roots, application.getNoBackupFilesDir());
        try {
            addRoot(roots, application.getExternalFilesDir(null));
        } catch (RuntimeException ignored) {
        }
        byte[] snapshot = null;
        try {
            preferences = application.getSharedPreferences(NAME, Context.MODE_PRIVATE);
            JSONObject retained = new JSONObject();
            int bytes = 0;
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                if (!(entry.getValue() instanceof String)
                        || !FILE.matcher(entry.getKey()).matches()) continue;
                String payload = (String) entry.getValue();
                bytes += entry.getKey().length() + payload.length();
                if (bytes > MAX_BYTES) break;
                retained.put(entry.getKey(), payload);
            }
            if (retained.length() > 0) {
                snapshot = retained.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {
            preferences = null;
        }
        NativeBridge.nativeSetConfigStorage(roots.toArray(new String[0]), snapshot);
    }

    private static void addRoot(ArrayList<String> roots, File directory) {
        if (directory != null) roots.add(directory.getAbsolutePath());
    }

    static void drain() {
        if (preferences == null) return;
        SharedPreferences.Editor editor = null;
        for (int index = 0; index < 300; ++index) {
            try {
                byte[] request = NativeBridge.nativeTakeConfigPersist();
                if (request == null) break;
                JSONObject object = new JSONObject(
                        new String(request, StandardCharsets.UTF_8));
                String file = object.getString("file");
                if (!FILE.matcher(file).matches()) continue;
                if (editor == null) editor = preferences.edit();
                if (object.isNull("payload")) editor.remove(file);
                else editor.putString(file, object.getString("payload"));
            } catch (Exception ignored) {
                break;
            }
        }
        if (editor != null) editor.apply();
    }
}
