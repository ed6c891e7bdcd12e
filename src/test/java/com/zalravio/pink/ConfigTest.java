package com.zalravio.pink;

import static com.zalravio.pink.PinkExample.MODULE_APK;
import static com.zalravio.pink.PinkExample.idle;
import static com.zalravio.pink.PinkExample.showSurface;
import static com.zalravio.pink.PinkExample.startGame;
import static com.zalravio.pink.PinkExample.tap;
import static com.zalravio.pink.PinkExample.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Config dialogs and storage, behind the login: the test calls ConfigUi itself. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private final ConfigUi ui = new ConfigUi();
    private Activity game;
    private EglView overlay;
    private SharedPreferences preferences;

    /** Starts the game with saved files (name, payload, ...) in ConfigStore's preferences. */
    private void start(String... saved) {
        game = startGame(Activity.class);
        preferences = game.getSharedPreferences("pink_configs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (int index = 0; index < saved.length; index += 2) editor.putString(saved[index], saved[index + 1]);
        editor.commit();
        // No cloud config: the update session stays off, the overlay starts all the same.
        PinkEntry.attach(game, "{}", MODULE_APK);
        overlay = showSurface(game);
    }

    private AlertDialog open(int row, String title) {
        tap(game, overlay, row);
        ui.poll(game);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static EditText input(AlertDialog dialog) {
        return views(dialog.getWindow().getDecorView(), EditText.class).get(0);
    }

    private static void confirm(AlertDialog dialog, String text) {
        input(dialog).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String saved(String file) {
        ConfigStore.drain();
        return preferences.getString(file, null);
    }

    private String share() {
        tap(game, overlay, 5);
        ui.poll(game);
        Intent chooser = shadowOf(game).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void numberIsClampedToItsRangeAndANonNumberRefused() {
        start();
        AlertDialog number = open(0, "数值设置");
        confirm(number, "abc");
        assertEquals("请输入数字", String.valueOf(input(number).getError()));
        assertTrue(number.isShowing());
        confirm(number, "150");
        assertFalse(number.isShowing());
        assertTrue(saved("current.json").contains("\"number\":100.000000"));
    }

    @Test
    public void textCreateImportRenameAndShareReachTheNativeSide() {
        start();
        confirm(open(1, "文本设置"), "HELLO");
        assertTrue(saved("current.json").contains("\"text\":\"HELLO\""));

        AlertDialog create = open(2, "创建配置");
        assertTrue(input(create).getText().toString().endsWith(" 副本"));
        confirm(create, "竞技");
        ConfigStore.drain();
        assertTrue(preferences.getAll().entrySet().stream().anyMatch(entry ->
                entry.getKey().startsWith("profile-") && entry.getValue().toString().contains("\"name\":\"竞技\"")));

        String imported = "{\"format\":\"pink-config\",\"name\":\"导入\"}";
        confirm(open(3, "导入配置"), imported);
        assertEquals(imported, saved("current.json"));
        assertEquals(imported, share());

        confirm(open(4, "重命名配置"), "新名字");
        assertTrue(saved("current.json").contains("\"name\":\"新名字\""));
        assertEquals(saved("current.json"), share());
    }

    @Test
    public void configureHandsOnTheSnapshotAndDrainRemovesOnANullPayload() {
        String current = "{\"format\":\"pink-config\",\"name\":\"已保存\"}";
        start("current.json", current, "profile-3.json", "not json", "notes.txt", "kept");
        ConfigStore.drain();
        assertNull(preferences.getString("profile-3.json", null));
        assertEquals("kept", preferences.getString("notes.txt", null));
        assertEquals(current, share());
    }
}
