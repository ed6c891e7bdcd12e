/*
 * Drives the card-key login dialog through its widgets and checks what it stores and shows.
 * showLogin points PinkEntry.moduleApkPath at an APK and runs one LoginUi poll, then finds the
 * dialog by its title text. pressLogin types a key, clicks the positive button and returns the
 * status line's answer. The tests cover the remembered key and its checkbox, a module file that
 * cannot be read, and the rules SignatureVerifier.computeSignatureHash keeps about the installed
 * path and the signer count.
 */
package com.zalravio.pink;

import static com.zalravio.pink.PinkExample.MODULE_APK;
import static com.zalravio.pink.PinkExample.dialogWith;
import static com.zalravio.pink.PinkExample.registerModule;
import static com.zalravio.pink.PinkExample.startGame;
import static com.zalravio.pink.PinkExample.status;
import static com.zalravio.pink.PinkExample.views;
import static com.zalravio.pink.PinkExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static AlertDialog showLogin(Activity game, String apkPath) {
        // Set before the poll so the login in this dialog reads this path; the signature test
        // passes a file that does not exist.
        PinkEntry.moduleApkPath = apkPath;
        new LoginUi().poll(game);
        // dialogWith returns null when no showing dialog has this text, so the cast gives null and
        // the caller's first call on it throws.
        return (AlertDialog) dialogWith("卡密登录");
    }

    private static String pressLogin(AlertDialog dialog, String key) throws InterruptedException {
        views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(key);
        TextView status = status(dialog);
        // Cleared first so the wait below is met only by this click's answer, not by a message
        // already on screen.
        status.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitFor runs the main looper until text appears, or throws AssertionError after ten
        // seconds.
        waitFor(() -> status.getText().length() > 0);
        return status.getText().toString();
    }

    @Test
    public void cardKeyIsRememberedOrDroppedAndTheRefusalIsShown() throws Exception {
        registerModule();
        Activity game = startGame(Activity.class);
        // Saved with remember set, so the dialog should open with this key already filled in.
        new RememberedLogin(game.getFilesDir()).saveCredentials("SAVED-KEY", true);
        AlertDialog dialog = showLogin(game, MODULE_APK);
        assertFalse(shadowOf(dialog).isCancelable());
        EditText key = views(dialog.getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("SAVED-KEY", key.getText().toString());

        Button login = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // A key of only spaces counts as empty: the click puts an error on the field instead of
        // answering in the status line.
        key.setText("   ");
        login.performClick();
        assertEquals("请输入卡密", String.valueOf(key.getError()));

        // The refusal comes back as status text while the dialog stays open and the button is
        // enabled again for a retry; the refused key is still stored because remember is checked.
        assertEquals("卡密不存在，请检查卡密填写是否有空格或者输错了", pressLogin(dialog, "PINK-KEY-1"));
        assertTrue(dialog.isShowing());
        assertTrue(login.isEnabled());
        RememberedLogin saved = new RememberedLogin(game.getFilesDir());
        saved.load();
        assertEquals("PINK-KEY-1", saved.cardKey);

        // Unchecking the box on its own rewrites the stored record, with no login click: remember
        // becomes false and the key becomes empty.
        views(dialog.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(false);
        saved = new RememberedLogin(game.getFilesDir());
        saved.load();
        assertFalse(saved.rememberMe);
        assertEquals("", saved.cardKey);
    }

    @Test
    public void signatureFailureShowsItsOwnMessage() throws Exception {
        Activity game = startGame(Activity.class);
        AlertDialog dialog = showLogin(game, new File(game.getFilesDir(), "missing.apk").getPath());
        assertEquals("无法读取模块文件，请重启游戏或重新启用模块", pressLogin(dialog, "PINK-KEY-2"));
        // Exactly one dialog was ever shown, so the read failure is reported in the login dialog
        // and opens no other one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void signatureHashNeedsTheInstalledCopyAndExactlyOneSigner() throws Exception {
        registerModule();
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo module = manager.getPackageInfo(BuildConfig.APPLICATION_ID, PackageManager.GET_SIGNATURES);
        StringBuilder expected = new StringBuilder();
        // Expected value: SHA-256 of the first signature's bytes as lowercase hex, two digits per
        // byte, so 32 bytes give 64 characters.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(module.signatures[0].toByteArray())) {
            expected.append(String.format("%02x", value));
        }
        assertEquals(expected.toString(), SignatureVerifier.computeSignatureHash(manager, MODULE_APK));

        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "copy.apk");
        // A byte-identical copy at another path is refused with an IOException, so the hash
        // depends on the path matching the installed module, not on the file's content.
        Files.copy(new File(MODULE_APK).toPath(), copy.toPath());
        try {
            SignatureVerifier.computeSignatureHash(manager, copy.getPath());
            throw new AssertionError("another copy's signatures were hashed");
        } catch (java.io.IOException expectedError) {
            assertTrue(expectedError.getMessage().startsWith("无法读取模块签名"));
        }

        // Reinstalling the module with two signers makes even the installed path throw
        // SecurityException.
        module.signatures = new Signature[]{new Signature("0a0b"), new Signature("0c0d")};
        shadowOf(manager).installPackage(module);
        try {
            SignatureVerifier.computeSignatureHash(manager, MODULE_APK);
            throw new AssertionError("two signers were accepted");
        } catch (SecurityException expectedError) {
            assertEquals("模块签名不匹配，请安装原签名版本", expectedError.getMessage());
        }
    }
}
