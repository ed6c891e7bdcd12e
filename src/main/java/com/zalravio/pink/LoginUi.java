package com.zalravio.pink;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

final class LoginUi {
    private static final int ACCENT = 0xFFEA3E83;

    private AlertDialog dialog;
    private RememberedLogin remembered;

    void poll(Activity activity) {
        if (dialog != null || activity.isFinishing() || activity.isDestroyed()
                || NativeBridge.nativeLoginAuthorized()) return;
        if (remembered == null) {
            remembered = new RememberedLogin(activity.getFilesDir());
            try {
                remembered.load();
            } catch (IOException ignored) {
            }
        }
        ContextThemeWrapper context = new ContextThemeWrapper(
                activity, android.R.style.Theme_Material_Dialog_Alert);
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (24 * density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad / 2, pad, pad / 2);
        EditText input = new EditText(context);
        input.setTextColor(0xFFEDEDED);
        input.setTextSize(16);
        input.setBackgroundTintList(ColorStateList.valueOf(ACCENT));
        input.setHint("请输入卡密");
        input.setHintTextColor(0xFF888888);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(true);
        input.setText(remembered.cardKey);
        layout.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        CheckBox remember = new CheckBox(context);
        remember.setText("记住卡密");
        remember.setTextColor(0xFFA1A1A1);
        remember.setButtonTintList(ColorStateList.valueOf(ACCENT));
        remember.setChecked(remembered.rememberMe);
        remember.setOnCheckedChangeListener((button, checked) -> {
            try {
                remembered.setRememberMe(checked);
            } catch (IOException ignored) {
            }
        });
        layout.addView(remember, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView status = new TextView(context);
        status.setTextColor(0xFFFF8A80);
        status.setTextSize(14);
        layout.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        dialog = new AlertDialog.Builder(context)
                .setTitle("卡密登录").setView(layout)
                .setPositiveButton("登录", null).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(dismissed -> dialog = null);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(0xFF18181C);
            drawable.setCornerRadius(20 * density);
            window.setBackgroundDrawable(drawable);
        }
        AlertDialog shown = dialog;
        Button login = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        login.setTextColor(ACCENT);
        login.setOnClickListener(button -> {
            String key = input.getText().toString().trim();
            if (key.isEmpty()) {
                input.setError("请输入卡密");
                return;
            }
            try {
                remembered.saveCredentials(key, remember.isChecked());
            } catch (IOException ignored) {
            }
            login.setEnabled(false);
            status.setText("");
            new Thread(() -> {
                String message = login(activity, key);
                activity.runOnUiThread(() -> {
                    if (message == null) {
                        shown.dismiss();
                        return;
                    }
                    status.setText(message);
                    login.setEnabled(true);
                });
            }, "pink-login").start();
        });
    }

    /** Returns null once the key is granted, else the message to show. */
    private static String login(Activity activity, String key) {
        String hash;
        try {
            hash = SignatureVerifier.computeSignatureHash(
                    activity.getPackageManager(), PinkEntry.moduleApkPath);
        } catch (Exception error) {
            return error.getMessage() != null
                    ? error.getMessage() : LicenseMessages.verificationErrorMessage(error);
        }
        try {
            String refusal = NativeBridge.nativeLogin(key, hash);
            return refusal == null ? null : LicenseMessages.licenseErrorMessage(refusal);
        } catch (Exception error) {
            return LicenseMessages.verificationErrorMessage(error);
        } catch (LinkageError error) {
            return LicenseMessages.verificationErrorMessage(new IllegalStateException(error));
        }
    }

    void close() {
        if (dialog != null) dialog.dismiss();
    }
}
