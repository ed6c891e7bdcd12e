/*
 * Checks the update, notice and parser dialogs from the cloud answer through to the screen.
 * start() trusts the CloudStandIn TLS context, registers the module, starts a game activity and
 * attaches; tests then wait for UpdateDialogs.isShowing and find dialogs by their text. The other
 * tests call UpdateDialogs directly with hand-built JSON: a blank notice, a download that would be
 * plain HTTP, an official link with user info, and the copy button on an update dialog that stays
 * showing when matches are listed. routeTimers counts live timeout threads to check that a rescan
 * leaves none behind.
 */
package com.zalravio.pink;

import static com.zalravio.pink.PinkExample.MODULE_APK;
import static com.zalravio.pink.PinkExample.dialogWith;
import static com.zalravio.pink.PinkExample.idle;
import static com.zalravio.pink.PinkExample.registerApp;
import static com.zalravio.pink.PinkExample.registerModule;
import static com.zalravio.pink.PinkExample.startGame;
import static com.zalravio.pink.PinkExample.texts;
import static com.zalravio.pink.PinkExample.trust;
import static com.zalravio.pink.PinkExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;

import cloud.CloudStandIn;

import net.telratro.sdk.UpdateDialogs;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Update, notice and parser dialogs, from the cloud stand-in through the start. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    private static Activity start(CloudStandIn cloud) throws Exception {
        // Trust comes before attach so every HTTPS request made after attach uses the server's TLS
        // context.
        trust(cloud);
        registerModule();
        Activity game = startGame(Activity.class);
        PinkEntry.attach(game, cloud.clientConfig(), MODULE_APK);
        return game;
    }

    @Test
    public void newerVersionShowsTheUpdateWithTheNoticeAppended() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start()) {
            Activity game = start(cloud);
            waitFor(() -> UpdateDialogs.isShowing(game));
            Dialog update = dialogWith("发现新版本：PINK b3");
            // The notice is appended to the update text after a blank line and the 应用公告 heading.
            assertTrue(texts(update).contains(cloud.app.getString("update_text")
                    + "\n\n应用公告\n" + cloud.app.getString("notice")));
        }
    }

    @Test
    public void installedParserToolIsListed() throws Exception {
        // Registered before start so the parser scan at attach time finds it.
        registerApp("com.parser.tool", "网盘解析助手", "com.parser.tool");
        try (CloudStandIn cloud = CloudStandIn.start()) {
            Activity game = start(cloud);
            waitFor(() -> UpdateDialogs.isShowing(game));
            Dialog listed = dialogWith("检测到网盘解析工具");
            assertTrue(texts(listed).contains("本机命中（当前用户可见应用）：\n网盘解析助手 · com.parser.tool"));
            // Counted before the rescan; the final wait requires the count to return to this
            // value.
            long timers = routeTimers();
            // Clicking this control closes the listed dialog, and the wait below expects a dialog
            // showing again afterwards.
            listed.findViewById(0xC10D01).performClick();
            waitFor(() -> !listed.isShowing() && UpdateDialogs.isShowing(game));
            // The rescan's detector replaces the fetch's, which is closed with its route timer.
            waitFor(() -> routeTimers() == timers);
        }
    }

    private static long routeTimers() {
        // Counts live threads named cloud-route-timeout across the whole JVM, not only those of
        // this test.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.isAlive() && thread.getName().equals("cloud-route-timeout")).count();
    }

    @Test
    public void sameVersionWithNoticeOffShowsNothing() throws Exception {
        try (CloudStandIn cloud = CloudStandIn.start()) {
            // Version code 1 equals what ApkVersionReaderTest reads from pink.apk, so nothing is
            // newer, and the notice is switched off.
            cloud.app.put("latest_version_code", 1).put("notice_enabled", false);
            Activity game = start(cloud);
            waitFor(() -> ShadowLog.getLogsForTag("CloudXpUpdates").stream().anyMatch(log -> log.msg.startsWith("FETCH_OK")));
            // Running the looper after FETCH_OK lets any dialog posted after the fetch show before
            // the check.
            idle();
            assertFalse(UpdateDialogs.isShowing(game));
        }
    }

    @Test
    public void dialogsRefuseInsecureDownloadsAndUntrustedOfficialLinks() throws Exception {
        Activity game = startGame(Activity.class);
        // Notice enabled but its text is only spaces, so showNotice shows nothing and returns
        // false.
        assertFalse(UpdateDialogs.showNotice(game, new JSONObject().put("notice_enabled", true).put("app_gg", "  "), null));
        try {
            UpdateDialogs.showUpdate(game, new JSONObject().put("update_enabled", true).put("show_update", true)
                    .put("major_download_url", "/download/pink.apk"), "http://localhost:1");
            fail("offered a plain HTTP download");
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(UpdateDialogs.isShowing(game));
        JSONObject parser = new JSONObject().put("message", "请卸载").put("official_url", "https://user@pan.example.com/pink");
        // An official link carrying user info is left out of the dialog, while the dialog itself
        // is still shown.
        assertTrue(UpdateDialogs.showInstalledMatches(game, parser,
                new JSONArray().put(new JSONObject().put("name", "工具").put("package", "com.tool")), null));
        assertFalse(texts(dialogWith("请卸载")).contains("官方网盘"));
        UpdateDialogs.dismiss(game);
        assertFalse(UpdateDialogs.isShowing(game));
    }

    @Test
    public void matchesLeaveAShowingUpdateDialogsCopyLink() throws Exception {
        Activity game = startGame(Activity.class);
        assertTrue(UpdateDialogs.showUpdate(game, new JSONObject().put("update_enabled", true).put("show_update", true)
                .put("major_download_url", "https://pan.example.com/pink.apk"), null));
        assertTrue(UpdateDialogs.showInstalledMatches(game, new JSONObject(),
                new JSONArray().put(new JSONObject().put("package", "com.tool")), null));
        // The update dialog stays showing behind the matches dialog, and its copy control still
        // puts the download URL on the clipboard.
        dialogWith("下载新版").findViewById(0xC10D02).performClick();
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://pan.example.com/pink.apk", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
