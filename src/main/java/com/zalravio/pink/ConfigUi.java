package com.zalravio.pink;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class ConfigUi {
    private static final int[] ACCENTS = {
        0xFFEA3E83, 0xFF5EA2FF, 0xFFA687FF, 0xFF36CCA6, 0xFFF5B24C
    };

    private AlertDialog dialog;

    static boolean submit(String action, String payload) {
        int limit = action.equals("import") ? 256 * 1024
                : action.equals("create") ? 96 : action.equals("rename") ? 200 : 512;
        if (payload.length() > limit) return false;
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        return bytes.length <= limit && NativeBridge.nativeSubmitConfig(action, bytes);
    }

    void poll(Activity activity) {
        if (dialog != null || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            byte[] encoded = NativeBridge.nativeTakeConfigRequest();
            if (encoded == null) return;
            JSONObject request = new JSONObject(new String(encoded, StandardCharsets.UTF_8));
            String action = request.getString("action");
            if (action.equals("share")) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "PINK 配置 · JSON");
                intent.putExtra(Intent.EXTRA_TEXT, request.getString("payload"));
                activity.startActivity(Intent.createChooser(intent, "分享配置"));
                submit("shared", "");
            } else if (action.equals("number")) {
                showNumber(activity, request,
                        ACCENTS[Math.max(0, Math.min(4, request.optInt("accent")))]);
            } else if (action.equals("text")) {
                showText(activity, request,
                        ACCENTS[Math.max(0, Math.min(4, request.optInt("accent")))]);
            } else if (action.equals("create") || action.equals("import") || action.equals("rename")) {
                showEditor(activity, action, request.optString("payload"),
                        ACCENTS[Math.max(0, Math.min(4, request.optInt("accent")))]);
            }
        } catch (Exception error) {
            submit("error", "无法打开配置操作：" + error.getClass().getSimpleName());
        }
    }

    private void showNumber(Activity activity, JSONObject request, int accent) throws JSONException {
        long id = request.getLong("id");
        double min = request.getDouble("min"), max = request.getDouble("max");
        int decimals = Math.max(0, Math.min(4, request.optInt("decimals")));
        String pattern = "%." + decimals + "f";
        ContextThemeWrapper context = new ContextThemeWrapper(
                activity, android.R.style.Theme_Material_Dialog_Alert);
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (24 * density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad / 2, pad, pad / 2);
        EditText input = new EditText(context);
        input.setTextColor(0xFFEDEDED);
        input.setTextSize(20);
        input.setBackgroundTintList(ColorStateList.valueOf(accent));
        input.setHint(String.format(Locale.ROOT, pattern + " – " + pattern,
                Math.min(min, max), Math.max(min, max)));
        input.setHintTextColor(0xFF888888);
        input.setInputType(InputType.TYPE_CLASS_NUMBER
                | (decimals > 0 ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0)
                | (Math.min(min, max) < 0.0 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
        input.setSingleLine(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        input.setText(String.format(Locale.ROOT, pattern, request.getDouble("value")));
        input.selectAll();
        layout.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        dialog = new AlertDialog.Builder(context)
                .setTitle(request.optString("label"))
                .setView(layout).setNegativeButton("取消", null)
                .setPositiveButton("确定", null).create();
        dialog.setOnDismissListener(dismissed -> dialog = null);
        Window window = dialog.getWindow();
        if (window != null) window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        if (window != null) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(0xFF18181C);
            drawable.setCornerRadius(20 * density);
            window.setBackgroundDrawable(drawable);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(accent);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xFFCCCCCC);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            double parsed;
            try {
                parsed = Double.parseDouble(input.getText().toString().trim());
            } catch (NumberFormatException error) {
                input.setError("请输入数字");
                return;
            }
            if (Double.isNaN(parsed) || Double.isInfinite(parsed)) {
                input.setError("请输入数字");
                return;
            }
            parsed = Math.max(Math.min(min, max), Math.min(Math.max(min, max), parsed));
            if (!NativeBridge.nativeSubmitConfig("number",
                    (id + " " + String.format(Locale.ROOT, "%.6f", parsed))
                            .getBytes(StandardCharsets.UTF_8))) {
                input.setError("请稍后重试");
                return;
            }
            dialog.dismiss();
        });
    }

    private void showText(Activity activity, JSONObject request, int accent) throws JSONException {
        long id = request.getLong("id");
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
        input.setBackgroundTintList(ColorStateList.valueOf(accent));
        input.setHint(request.optString("hint"));
        input.setHintTextColor(0xFF888888);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                Math.max(1, Math.min(200, request.optInt("limit", 32))))});
        input.setText(request.optString("value"));
        input.selectAll();
        layout.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        dialog = new AlertDialog.Builder(context)
                .setTitle(request.optString("title")).setView(layout)
                .setNegativeButton("取消", null).setPositiveButton("确定", null).create();
        dialog.setOnDismissListener(dismissed -> dialog = null);
        Window window = dialog.getWindow();
        if (window != null) window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        if (window != null) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(0xFF18181C);
            drawable.setCornerRadius(20 * density);
            window.setBackgroundDrawable(drawable);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(accent);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xFFCCCCCC);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            if (!NativeBridge.nativeSubmitConfig("text",
                    (id + "\n" + input.getText().toString().trim())
                            .getBytes(StandardCharsets.UTF_8))) {
                input.setError("请稍后重试");
                return;
            }
            dialog.dismiss();
        });
    }

    private void showEditor(Activity activity, String action, String value, int accent) {
        boolean importing = action.equals("import");
        boolean renaming = action.equals("rename");
        ContextThemeWrapper context = new ContextThemeWrapper(
                activity, android.R.style.Theme_Material_Dialog_Alert);
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (24 * density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad / 2, pad, pad / 2);
        TextView tip = new TextView(context);
        tip.setText(importing ? "粘贴收到的完整 JSON，校验后保存并应用。" : "将当前主题和全部功能设置保存为一份配置。");
        tip.setTextColor(0xFFA1A1A1);
        tip.setTextSize(14);
        if (!renaming) layout.addView(tip);
        EditText input = new EditText(context);
        input.setTextColor(0xFFEDEDED);
        input.setTextSize(importing ? 13 : 16);
        input.setBackgroundTintList(ColorStateList.valueOf(accent));
        input.setHint(importing ? "{\"format\":\"pink-config\", …}" : "配置名称");
        input.setHintTextColor(0xFF888888);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | (importing ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                importing ? 256 * 1024 : 32)});
        if (importing) {
            input.setMinLines(4);
            input.setMaxLines(8);
            input.setTypeface(Typeface.MONOSPACE);
        } else {
            input.setSingleLine(true);
            input.setText(renaming ? value : value + " 副本");
            input.selectAll();
        }
        LinearLayout.LayoutParams inputLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        inputLayout.topMargin = pad / 2;
        layout.addView(input, inputLayout);
        dialog = new AlertDialog.Builder(context)
                .setTitle(importing ? "导入配置" : renaming ? "重命名配置" : "创建配置")
                .setView(layout).setNegativeButton("取消", null)
                .setPositiveButton(importing ? "导入并应用" : renaming ? "保存" : "创建", null).create();
        dialog.setOnDismissListener(dismissed -> dialog = null);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(0xFF18181C);
            drawable.setCornerRadius(20 * density);
            window.setBackgroundDrawable(drawable);
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(accent);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xFFCCCCCC);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            String content = input.getText().toString().trim();
            if (content.isEmpty()) {
                input.setError(importing ? "请粘贴 JSON" : "请输入名称");
                return;
            }
            if (content.getBytes(StandardCharsets.UTF_8).length
                    > (importing ? 256 * 1024 : 96)) {
                input.setError("内容过长");
                return;
            }
            if (!NativeBridge.nativeSubmitConfig(action,
                    (renaming ? value + "\n" + content : content)
                            .getBytes(StandardCharsets.UTF_8))) {
                input.setError("配置队列繁忙，请稍后重试");
                return;
            }
            dialog.dismiss();
        });
    }

    void close() {
        if (dialog != null) dialog.dismiss();
    }
}
