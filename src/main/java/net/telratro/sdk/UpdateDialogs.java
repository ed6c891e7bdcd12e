/*
 * Builds and shows one full-window dialog per activity, used three ways: an update with download
 * and copy-link buttons, a notice with one acknowledge button, and a list of matched installed
 * apps with retry and manage buttons. Each public entry point turns its input into one JSON
 * settings object and passes it to showUpdateDialog. That method builds the views in code, records
 * the dialog in activeDialogs and installs a layout listener that resizes the card on every layout
 * pass. isShowing, dismiss and setChecking all find the dialog through activeDialogs, and buttons
 * are found again later by the fixed ids given when they are built.
 */
package net.telratro.sdk;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateDialogs {

    private static final String TAG = "CloudXpUpdates";
    /**
     * Maps each activity to the one dialog it currently shows, and the weak keys let a destroyed
     * activity drop out without a dismiss call. The dialog is held weakly too, since it references
     * its activity and would otherwise keep the key alive. An entry is added only after
     * dialog.show() returns. It is removed by dismiss, or by the dismiss listener if the entry
     * still points at that same dialog.
     */
    private static final WeakHashMap<Activity, WeakReference<Dialog>> activeDialogs = new WeakHashMap<>();

    /**
     * Returns false without showing anything when notice_enabled is false or app_gg is empty or
     * only whitespace. Otherwise the text goes into a synthetic settings object whose enabled
     * flags pass showUpdateDialog's checks. Notice mode skips the https check, so the empty
     * download URL is accepted. onAck runs when the user acknowledges, and a JSONException is
     * rethrown unchecked.
     */
    public static boolean showNotice(Activity activity, JSONObject settings, Runnable onAck) {
        if (!settings.optBoolean("notice_enabled") || settings.optString("app_gg").trim().isEmpty()) return false;
        try {
            return showUpdateDialog(activity, new JSONObject()
                    .put("update_enabled", true)
                    .put("show_update", true)
                    .put("major_version_info", settings.optString("app_gg")), null, true, onAck);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Minimum sizes are zeroed so the button's size comes only from its padding and from the
     * layout params that updateDialogLayout assigns later. Sizes are in dp scaled by display
     * density: at density 2.0 the padding is 24 px horizontally and 8 px vertically, and the
     * corner radius is 32 px.
     */
    private static Button action(Activity activity, String text, int background, int foreground) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(15);
        button.setTextColor(foreground);
        button.setAllCaps(false);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        int horizontalPadding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        int verticalPadding = Math.round(4 * activity.getResources().getDisplayMetrics().density);
        button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(background);
        drawable.setCornerRadius(Math.round(16 * activity.getResources().getDisplayMetrics().density));
        button.setBackground(drawable);
        return button;
    }

    /**
     * Runs on every global layout pass and once directly after the dialog is shown. cached holds
     * the last card width and height, so an unchanged size returns before any layout params are
     * reassigned, which would otherwise request yet another layout. Any runtime or linkage failure
     * is logged and swallowed, so a layout callback never crashes the app.
     */
    private static void updateDialogLayout(Activity activity, Dialog dialog, FrameLayout root,
                                           LinearLayout card, int[] cached, String officialUrl,
                                           LinearLayout actionRow) {
        try {
            // The listener can still fire after the activity finishes or the dialog is hidden, so
            // layout stops here in those cases.
            if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) return;
            int surfaceWidth = root.getWidth();
            int surfaceHeight = root.getHeight();
            // Before the first measure pass the root has no size yet, and the next layout pass
            // calls this again.
            if (surfaceWidth <= 0 || surfaceHeight <= 0) return;

            // Keep the card centred on the activity's decor view rather than the dialog surface.
            View decor = activity.getWindow().getDecorView();
            int[] decorLocation = new int[2];
            int[] rootLocation = new int[2];
            decor.getLocationOnScreen(decorLocation);
            root.getLocationOnScreen(rootLocation);
            // The translation is the offset from the root's centre to the decor's centre. For
            // example, decor at x 0 with width 1080 and root at x 0 with width 1000 gives 540 -
            // 500 = 40 px to the right. It runs before the size cache check, so it is refreshed
            // even when the card size is unchanged.
            card.setTranslationX(decorLocation[0] + decor.getWidth() / 2f
                    - rootLocation[0] - root.getWidth() / 2f);
            card.setTranslationY(decorLocation[1] + decor.getHeight() / 2f
                    - rootLocation[1] - root.getHeight() / 2f);

            int horizontalSafe = 0;
            int verticalSafe = 0;
            // Insets can be null before the view is attached; the safe margins then stay 0 and the
            // whole surface is usable.
            WindowInsets insets = root.getRootWindowInsets();
            if (insets != null) {
                // The larger side is applied to both sides so the card stays symmetric about the
                // centre, and cutout safe insets can only widen these margins.
                horizontalSafe = Math.max(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetRight());
                verticalSafe = Math.max(insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetBottom());
                if (insets.getDisplayCutout() != null) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    horizontalSafe = Math.max(horizontalSafe, Math.max(
                            cutout.getSafeInsetLeft(), cutout.getSafeInsetRight()));
                    verticalSafe = Math.max(verticalSafe, Math.max(
                            cutout.getSafeInsetTop(), cutout.getSafeInsetBottom()));
                }
            }
            // Clamped to at least 1 so insets larger than the surface can't give a zero or
            // negative size.
            int availableWidth = Math.max(1, surfaceWidth - horizontalSafe * 2);
            int availableHeight = Math.max(1, surfaceHeight - verticalSafe * 2);
            int maxWidth = Math.round(920 * activity.getResources().getDisplayMetrics().density);
            // The card takes 92% of the usable width up to 920 dp and 86% of the usable height up
            // to 430 dp. On a 1080x2340 px screen at density 2.75 with 130 px vertical insets,
            // width is min(2530, 993) = 993 and height is min(1183, 1788) = 1183 px.
            int cardWidth = Math.min(maxWidth, (int) (availableWidth * 0.92f));
            int cardHeight = Math.min(Math.round(430 * activity.getResources().getDisplayMetrics().density),
                    (int) (availableHeight * 0.86f));
            // A size equal to the last pass ends here, so reassigning params doesn't keep
            // requesting layouts.
            if (cached[0] == cardWidth && cached[1] == cardHeight) return;
            cached[0] = cardWidth;
            cached[1] = cardHeight;

            // Buttons stack when the card is narrower than 350 dp, or 520 dp when the
            // official-link button was added, or when font scale is above 1.3. At density 3 a 993
            // px card is below 1560 px, so a three-button row stacks.
            boolean vertical = cardWidth < Math.round(
                    (officialUrl.isEmpty() ? 350 : 520) * activity.getResources().getDisplayMetrics().density)
                    || activity.getResources().getConfiguration().fontScale > 1.3f;
            actionRow.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            // Button height is 50 dp, or 46 dp times the font scale when that is larger. Font
            // scale 1.2 gives max(50, 55.2) = 55.2 dp, which is 166 px at density 3.
            int buttonHeight = Math.round(Math.max(50,
                    46 * activity.getResources().getConfiguration().fontScale)
                    * activity.getResources().getDisplayMetrics().density);
            for (int index = 0; index < actionRow.getChildCount(); index++) {
                // Stacked buttons fill the width; side-by-side buttons get 0 width with weight 1,
                // so they share the row equally. A 12 dp gap goes before every button after the
                // first.
                LinearLayout.LayoutParams params = vertical
                        ? new LinearLayout.LayoutParams(MATCH_PARENT, buttonHeight, 0)
                        : new LinearLayout.LayoutParams(0, buttonHeight, 1);
                if (index > 0) {
                    if (vertical) {
                        params.topMargin = Math.round(12
                                * activity.getResources().getDisplayMetrics().density);
                    } else {
                        params.leftMargin = Math.round(12
                                * activity.getResources().getDisplayMetrics().density);
                    }
                }
                actionRow.getChildAt(index).setLayoutParams(params);
            }
            // Replaces the wrap-content params the card was added with by an exact pixel size, so
            // the content ScrollView's weight takes the height left after the title and buttons.
            card.setLayoutParams(new FrameLayout.LayoutParams(cardWidth, cardHeight, Gravity.CENTER));
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "LAYOUT_FAILED", e);
        }
    }

    /**
     * Any failure, including no app that can handle the view intent, becomes a toast telling the
     * user to copy the link and open it in a browser.
     */
    private static void openDownloadLink(Activity activity, Uri uri, View source) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception | LinkageError e) {
            showToast(activity, "无法打开下载链接，请复制后在浏览器打开");
        }
    }

    /**
     * Logs instead of throwing if the toast fails, so callers can use it from inside their own
     * catch blocks.
     */
    private static void showToast(Activity activity, String text) {
        try {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "MESSAGE_FAILED", e);
        }
    }

    /**
     * On failure only the exception class name is logged, not the URL, and a toast asks the user
     * to check the browser.
     */
    private static void openOfficialLink(Activity activity, String officialUrl, View source) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(officialUrl)));
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "OFFICIAL_LINK_OPEN_FAILED " + e.getClass().getSimpleName());
            showToast(activity, "无法打开官方网盘，请检查浏览器是否可用");
        }
    }

    /**
     * which is the index of the tapped picker row. labels and packages were filled at the same
     * indices, so it selects the matching package, whose system details page offers uninstall.
     */
    private static void openAppSettings(Activity activity, String[] packages,
                                        DialogInterface chooser, int which) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + packages[which])));
        } catch (RuntimeException e) {
            showToast(activity, "无法打开系统应用详情，请手动卸载后重新检测");
        }
    }

    /**
     * The negative button closes only this list and leaves the main dialog open underneath.
     */
    private static void showAppPicker(Activity activity, String[] labels, String[] packages, View source) {
        try {
            new AlertDialog.Builder(activity)
                    .setTitle("选择应用并在系统页面手动卸载")
                    .setItems(labels, (chooser, which) ->
                            openAppSettings(activity, packages, chooser, which))
                    .setNegativeButton("返回", null)
                    .show();
        } catch (RuntimeException | LinkageError e) {
            showToast(activity, "无法打开应用列表，请在系统设置中手动处理");
        }
    }

    /**
     * Runs from the dismiss listener. It detaches the layout listener so it stops resizing a
     * closed dialog. The map entry is cleared only if it still refers to this dialog, so a newer
     * dialog registered for the same activity is kept.
     */
    private static void cleanupDialog(View root, ViewTreeObserver.OnGlobalLayoutListener listener,
                                      Activity activity, Dialog dialog, DialogInterface ignored) {
        try {
            // removeOnGlobalLayoutListener throws on an observer that is no longer alive, hence
            // the check.
            if (root.getViewTreeObserver().isAlive()) {
                root.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            }
            if (registered(activity) == dialog) activeDialogs.remove(activity);
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "CLEANUP_FAILED", e);
        }
    }

    /**
     * A null callback makes the button do nothing, a throwing callback becomes a toast, and the
     * dialog stays open either way. setChecking can relabel this same button during a check, since
     * it finds it by the download id.
     */
    private static void retryCheck(Runnable retryCheck, Activity activity, View source) {
        if (retryCheck == null) return;
        try {
            retryCheck.run();
        } catch (RuntimeException | LinkageError e) {
            showToast(activity, "重新检测失败，请稍后重试");
        }
    }

    /**
     * Returns true when a dialog is showing afterwards. A dialog already showing for the activity
     * is left in place and true is returned, so a second call never replaces it. For a real update
     * (notice false) a download URL that is not https with a host throws IllegalArgumentException.
     */
    private static boolean showUpdateDialog(Activity activity, JSONObject settings, String apiBase,
                                            boolean notice, Runnable onAck) {
        if (isShowing(activity)) return true;
        boolean parserResult = settings.optBoolean("_parser_dialog", false);
        // Clears an entry whose dialog is registered but no longer showing, before a new dialog is
        // built.
        dismiss(activity);
        if (activity.isFinishing() || activity.isDestroyed()) return false;
        if (!settings.optBoolean("update_enabled") || !settings.optBoolean("show_update")) return false;
        String url = settings.optString("major_download_url");
        // A server-relative path gets apiBase prefixed. Notice and parser callers pass null
        // apiBase, but their empty URL never starts with this prefix.
        if (url.startsWith("/download/")) url = apiBase + url;
        final Uri downloadUri = Uri.parse(url);
        // Notice and parser dialogs skip this check because their download button is rewired below
        // and never opens downloadUri.
        if (!notice && (!"https".equals(downloadUri.getScheme()) || downloadUri.getHost() == null)) {
            throw new IllegalArgumentException("HTTPS download URL required");
        }

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        card.setPadding(padding, Math.round(22 * activity.getResources().getDisplayMetrics().density),
                padding, Math.round(22 * activity.getResources().getDisplayMetrics().density));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xFFF9FAFF);
        cardBg.setCornerRadius(Math.round(28 * activity.getResources().getDisplayMetrics().density));
        card.setBackground(cardBg);

        TextView title = new TextView(activity);
        // The title comes from the parser title first, then the notice heading, then the update
        // heading with name and version, where version falls back to major_version.
        title.setText(parserResult ? settings.optString("_parser_title")
                : notice ? "应用公告" : "发现新版本：" + settings.optString("name") + " "
                + settings.optString("version", settings.optString("major_version")));
        title.setTextSize(20);
        title.setTextColor(0xFF182437);
        title.setGravity(Gravity.START);
        title.setMaxLines(3);
        card.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ScrollView content = new ScrollView(activity);
        content.setFillViewport(false);
        content.setClipToPadding(false);
        content.setPadding(0, Math.round(18 * activity.getResources().getDisplayMetrics().density),
                0, Math.round(18 * activity.getResources().getDisplayMetrics().density));
        TextView body = new TextView(activity);
        // The body is selectable and scrolls inside the ScrollView, whose 0 height with weight 1
        // lets it shrink to fit the fixed card height.
        body.setText(settings.optString("major_version_info", ""));
        body.setTextColor(0xFF444F60);
        body.setTextSize(14);
        body.setLineSpacing(Math.round(3 * activity.getResources().getDisplayMetrics().density), 1);
        body.setTextIsSelectable(true);
        content.addView(body);
        card.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout row = new LinearLayout(activity);
        Button download = action(activity, "下载新版", 0xFF2763D3, 0xFFFFFFFF);
        Button copy = action(activity, "复制链接", 0xFFE7EEFC, 0xFF2C5392);
        // These fixed ids let setChecking and showInstalledMatches find the buttons again through
        // dialog.findViewById.
        download.setId(0xC10D01);
        copy.setId(0xC10D02);
        row.addView(download);
        row.addView(copy);
        card.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Only a plain https URL without credentials, control characters or backslashes is offered.
        final String officialUrl;
        if (parserResult) {
            String candidate = settings.optString("_parser_official_url", "").trim();
            // Candidates over 2000 characters or containing a backslash fail at once. The loop
            // then rejects spaces, control characters and DEL. For example, an https URL with user
            // info before the host leaves officialUrl empty, so the official button is never
            // added.
            boolean trustedOfficial = candidate.length() <= 2000 && candidate.indexOf('\\') < 0;
            for (int index = 0; trustedOfficial && index < candidate.length(); index++) {
                char current = candidate.charAt(index);
                if (current <= 32 || current == 127) trustedOfficial = false;
            }
            Uri official = trustedOfficial ? Uri.parse(candidate) : null;
            // official is dereferenced only while trustedOfficial is still true, so the null from
            // a rejected candidate never reaches getScheme.
            trustedOfficial = trustedOfficial && "https".equalsIgnoreCase(official.getScheme())
                    && official.getHost() != null && !official.getHost().isEmpty()
                    && official.getUserInfo() == null;
            officialUrl = trustedOfficial ? candidate : "";
        } else {
            officialUrl = "";
        }
        if (!officialUrl.isEmpty()) {
            Button official = action(activity, "官方网盘", 0xFFE7EEFC, 0xFF2C5392);
            official.setId(0xC10D03);
            // Inserted at index 0 so the official button comes first in the row.
            row.addView(official, 0);
            official.setOnClickListener(v -> openOfficialLink(activity, officialUrl, v));
        }

        // These are the update-dialog listeners, and the branches below relabel and rewire them
        // for parser and notice dialogs. The parser dialog's copy button keeps copyLink until
        // showInstalledMatches replaces it after the dialog is shown.
        download.setOnClickListener(v -> openDownloadLink(activity, downloadUri, v));
        String link = url;
        copy.setOnClickListener(v -> copyLink(activity, link, v));
        if (parserResult) {
            download.setText("重新检测");
            copy.setText("管理命中应用");
            download.setOnClickListener(v -> retryCheck(onAck, activity, v));
        } else if (notice) {
            // A notice has a single button; GONE takes the copy button out of the row's layout.
            copy.setVisibility(View.GONE);
            download.setText("知道了");
            download.setOnClickListener(v -> acknowledgeNotice(onAck, activity, v));
        }

        FrameLayout root = new FrameLayout(activity);
        root.addView(card, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(false);
        // Neither back nor an outside touch closes the dialog, so it closes only from code, such
        // as dismiss or the acknowledge handler.
        dialog.setCancelable(false);

        Window dialogWindow = dialog.getWindow();
        // On API 30 and later the window draws behind the system bars and into every cutout; older
        // versions use the legacy full-screen flags and short-edge cutout mode. updateDialogLayout
        // then keeps the card inside the insets itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dialogWindow.setDecorFitsSystemWindows(false);
            WindowManager.LayoutParams windowParams = dialogWindow.getAttributes();
            windowParams.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            dialogWindow.setAttributes(windowParams);
        } else {
            dialogWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            WindowManager.LayoutParams windowParams = dialogWindow.getAttributes();
            windowParams.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            dialogWindow.setAttributes(windowParams);
        }
        // The soft keyboard stays hidden and never resizes the window, because the card sizing is
        // derived from the window size.
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Showing comes before registering, so a show that throws leaves no entry in
        // activeDialogs.
        dialog.show();
        activeDialogs.put(activity, new WeakReference<>(dialog));

        Window window = dialog.getWindow();
        // These window settings apply after show. The background is transparent so only the
        // rounded card is drawn, the content behind is dimmed by 48%, and the window fills the
        // screen so the layout listener measures the full surface.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.dimAmount = 0.48f;
        attributes.gravity = Gravity.CENTER;
        window.setAttributes(attributes);
        // A per-dialog cache that updateDialogLayout reads and writes; starting at 0,0 means the
        // first real size is always applied.
        int[] cachedSize = {0, 0};
        window.setLayout(MATCH_PARENT, MATCH_PARENT);
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = () ->
                updateDialogLayout(activity, dialog, root, card, cachedSize, officialUrl, row);
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Called once directly so the card is sized now if the root already has a size, without
        // waiting for the next layout pass.
        layoutListener.onGlobalLayout();

        dialog.setOnDismissListener(ignored -> cleanupDialog(root, layoutListener, activity, dialog, ignored));
        return true;
    }

    /**
     * Copies the URL string after apiBase prefixing. A missing clipboard service is turned into an
     * exception so it takes the same log-and-toast path as other failures.
     */
    private static void copyLink(Activity activity, String link, View source) {
        try {
            ClipboardManager clipboard =
                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) throw new IllegalStateException("Clipboard unavailable");
            clipboard.setPrimaryClip(ClipData.newPlainText("更新下载链接", link));
            showToast(activity, "链接已复制");
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "COPY_FAILED", e);
            showToast(activity, "无法复制链接，请稍后重试");
        }
    }

    /**
     * The caller's acknowledgement runs first, and the dialog is dismissed even if that callback
     * threw.
     */
    private static void acknowledgeNotice(Runnable onAck, Activity activity, View source) {
        if (onAck != null) {
            try {
                onAck.run();
            } catch (RuntimeException | LinkageError e) {
                Log.w(TAG, "NOTICE_CALLBACK_FAILED", e);
            }
        }
        dismiss(activity);
    }

    /**
     * The entry is removed before dismissing, so the dismiss listener's cleanup finds nothing left
     * to remove. An activity with no registered dialog is a no-op.
     */
    public static void dismiss(Activity activity) {
        WeakReference<Dialog> entry = activeDialogs.remove(activity);
        Dialog dialog = entry == null ? null : entry.get();
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (RuntimeException | LinkageError e) {
                Log.w(TAG, "DISMISS_FAILED", e);
            }
        }
    }

    private static Dialog registered(Activity activity) {
        WeakReference<Dialog> entry = activeDialogs.get(activity);
        return entry == null ? null : entry.get();
    }

    /**
     * A registered dialog that is no longer showing counts as not showing, which lets
     * showUpdateDialog replace it.
     */
    public static boolean isShowing(Activity activity) {
        Dialog dialog = registered(activity);
        return dialog != null && dialog.isShowing();
    }

    /**
     * While checking, this disables the first button and shows a checking label. Afterwards it
     * always restores the retry label used by the parser dialog.
     */
    public static void setChecking(Activity activity, boolean checking) {
        Dialog dialog = registered(activity);
        if (dialog == null) return;
        Button download = dialog.findViewById(0xC10D01);
        if (download != null) {
            download.setEnabled(!checking);
            download.setText(checking ? "正在检测…" : "重新检测");
        }
    }

    /**
     * The settings come from the caller, apiBase resolves download paths starting with /download/,
     * and a non-https download URL throws IllegalArgumentException.
     */
    public static boolean showUpdate(Activity activity, JSONObject settings, String apiBase) {
        return showUpdateDialog(activity, settings, apiBase, false, null);
    }

    /**
     * The body is the parser message followed by one line per matched app, each as the name and
     * package. It is shown as a parser dialog whose first button runs retry. labels and packages
     * share indices so the picker can map a chosen row back to its package. A match without a
     * package string makes getString throw, which surfaces as IllegalArgumentException.
     */
    public static boolean showInstalledMatches(Activity activity, JSONObject parser,
                                               JSONArray matches, Runnable retry) {
        try {
            StringBuilder info = new StringBuilder(parser.optString("message"));
            info.append("\n\n本机命中（当前用户可见应用）：");
            String[] labels = new String[matches.length()];
            String[] packages = new String[matches.length()];
            for (int index = 0; index < matches.length(); index++) {
                JSONObject app = matches.getJSONObject(index);
                packages[index] = app.getString("package");
                labels[index] = app.optString("name") + " · " + packages[index];
                info.append("\n").append(labels[index]);
            }
            JSONObject synthetic = new JSONObject()
                    .put("update_enabled", true)
                    .put("show_update", true)
                    .put("major_version_info", info.toString())
                    .put("_parser_dialog", true)
                    .put("_parser_title", parser.optString("title", "检测到网盘解析工具"))
                    .put("_parser_official_url", parser.optString("official_url", ""));
            // A dialog already showing is left as it is, so only one built here gets rewired.
            boolean built = !isShowing(activity);
            // Notice mode skips the https download check, since the parser dialog has no download
            // URL.
            boolean shown = showUpdateDialog(activity, synthetic, null, true, retry);
            if (shown && built) {
                // After showing, the second button is rewired from copying a link to opening the
                // app picker.
                Dialog dialog = registered(activity);
                Button manage = dialog.findViewById(0xC10D02);
                manage.setOnClickListener(v -> showAppPicker(activity, labels, packages, v));
            }
            return shown;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
