package com.zalravio.pink;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Picks a replacement image for one skybox face through the system
 * OPEN_DOCUMENT dialog (falling back to GET_CONTENT), copies it to private
 * storage, and hands the absolute path to the native renderer.
 *
 * Runs in a headless framework android.app.Fragment attached to the given
 * Activity. Everything is best-effort: any failure is reported to native
 * and the fragment removes itself.
 */
final class SkyboxPicker {
    private SkyboxPicker() {}

    private static final String TAG = "PinkX";
    private static final String FRAGMENT_TAG = "pink.skybox_picker";

    /** Open the system picker for one face ({@code face} 0..5). */
    static void pick(Activity activity, int face) {
        // A finishing or destroyed activity can no longer host the fragment, so the request is
        // dropped without reporting to native.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Six faces, 0..5. Other values are ignored silently.
        if (face < 0 || face >= 6) return;
        try {
            final FragmentManager fm = activity.getFragmentManager();
            // A previous picker fragment is still attached; drop it
            // before starting a new one.
            Fragment previous = fm.findFragmentByTag(FRAGMENT_TAG);
            // commitAllowingStateLoss does not throw when the activity has already saved its
            // state. The same holds for the add below.
            if (previous != null) fm.beginTransaction().remove(previous).commitAllowingStateLoss();
            final PickerFragment fragment = new PickerFragment();
            Bundle args = new Bundle();
            args.putInt("face", face);
            fragment.setArguments(args);
            // Headless: the fragment is added by tag only, with no container, so the next pick can
            // find and replace it.
            fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        } catch (Throwable t) {
            NativeBridge.nativeSkyboxPickError("调起选图失败");
        }
    }

    public static final class PickerFragment extends Fragment {
        private static final int REQ_PICK = 22770;
        private static final int MAX_SIDE = 2048;
        // Hard ceiling on the size of the copied source.
        private static final long MAX_BYTES = 24L << 20;

        private int face = -1;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle arguments = getArguments();
            // Missing arguments leave face at -1, which onActivityResult reports as an error.
            face = arguments != null ? arguments.getInt("face", -1) : -1;
        }

        // The picker is launched only once, on the first onResume.
        private boolean launched;

        @Override
        public void onResume() {
            super.onResume();
            // onResume runs again when the picker activity returns. Without this flag the picker
            // would be opened a second time.
            if (launched) return;
            launched = true;
            launchPicker(false);
        }

        /**
         * Only ACTION_OPEN_DOCUMENT asks for the persistable grant. The GET_CONTENT fallback asks
         * for a plain read grant.
         */
        private void launchPicker(boolean fallback) {
            try {
                Intent intent;
                if (!fallback) {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                } else {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                startActivityForResult(intent, REQ_PICK);
            } catch (ActivityNotFoundException e) {
                if (!fallback) {
                    // Recursion is at most one level deep, because the fallback call never
                    // retries.
                    launchPicker(true);
                } else {
                    NativeBridge.nativeSkyboxPickError("找不到可选图的应用");
                    finish();
                }
            } catch (Throwable t) {
                NativeBridge.nativeSkyboxPickError("调起选图失败");
                finish();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Results for other request codes are left alone, and the fragment stays attached.
            if (requestCode != REQ_PICK) {
                return;
            }
            try {
                final Activity act = getActivity();
                Uri uri = data != null ? data.getData() : null;
                // The return still runs the finally block, so a cancelled pick also removes the
                // fragment.
                if (resultCode != Activity.RESULT_OK) {
                    // Cancelled by the user: nothing to report.
                    return;
                }
                // act is null once the fragment is detached. face is checked again because
                // onCreate may have left it at -1.
                if (act == null || uri == null || face < 0 || face >= 6) {
                    NativeBridge.nativeSkyboxPickError("未收到图片");
                    return;
                }
                String path = copyToPrivateFile(act, uri, face);
                // A null path has already been reported inside copyToPrivateFile.
                if (path != null) {
                    NativeBridge.nativeSetSkyboxFace(face, path);
                }
            } catch (Throwable t) {
                NativeBridge.nativeSkyboxPickError("处理图片异常");
            } finally {
                finish();
            }
        }

        /**
         * Try every known way to get a readable stream out of {@code uri}:
         *   1. ParcelFileDescriptor via ContentResolver.
         *   2. ContentResolver InputStream.
         *   3. Map the document URI to its MediaStore counterpart and
         *      retry both of the above.
         *   4. Last-resort: resolve the URI to the real file path via
         *      the media `_data` column and read it directly.
         * Returns null only when every channel fails. The caller must
         * close the returned stream.
         */
        private static InputStream openAny(Activity act, Uri uri) {
            // Covers steps 1 and 2 on the original URI.
            InputStream stream = tryOpen(act, uri);
            if (stream != null) return stream;

            // (3) Document URI -> MediaStore URI.
            Uri media = toMediaStoreUri(act, uri);
            if (media != null) {
                stream = tryOpen(act, media);
                if (stream != null) return stream;
            }

            // (4) URI -> real filesystem path, direct open.
            String path = resolveRealPath(act, uri);
            if (path != null) {
                try {
                    // This stream goes to the caller, which closes it.
                    return new FileInputStream(path);
                } catch (Throwable ignored) {}
            }
            return null;
        }

        private static InputStream tryOpen(Activity act, Uri uri) {
            try {
                ParcelFileDescriptor pfd =
                        act.getContentResolver().openFileDescriptor(uri, "r");
                // AutoCloseInputStream closes the descriptor when the stream is closed.
                if (pfd != null) return new ParcelFileDescriptor.AutoCloseInputStream(pfd);
            } catch (Throwable ignored) {}
            try {
                // Reached when openFileDescriptor throws or returns null.
                InputStream is = act.getContentResolver().openInputStream(uri);
                if (is != null) return is;
            } catch (Throwable ignored) {}
            return null;
        }

        /**
         * If {@code uri} is a document URI whose id has the form
         * "type:number", return the equivalent MediaStore content URI
         * (video, audio, otherwise images); otherwise null.
         */
        private static Uri toMediaStoreUri(Activity act, Uri uri) {
            try {
                if (!DocumentsContract.isDocumentUri(act, uri)) return null;
                String docId = DocumentsContract.getDocumentId(uri);
                if (docId == null) return null;
                // Example: "image:42" splits into "image" and "42", giving the images URI with id
                // 42 appended. Any prefix other than "video" or "audio" maps to images.
                String[] parts = docId.split(":");
                if (parts == null || parts.length != 2) return null;
                long id;
                // A non-numeric second part yields null rather than a wrong id.
                try { id = Long.parseLong(parts[1]); } catch (NumberFormatException e) { return null; }
                Uri base;
                if ("video".equals(parts[0])) {
                    base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(parts[0])) {
                    base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                return ContentUris.withAppendedId(base, id);
            } catch (Throwable ignored) {
                return null;
            }
        }

        /**
         * Resolve {@code uri} to an absolute filesystem path via the
         * media `_data` column, or return it directly if it is already a
         * file:// URI. Returns null when no readable path exists.
         */
        private static String resolveRealPath(Activity act, Uri uri) {
            try {
                if ("file".equalsIgnoreCase(uri.getScheme())) {
                    return uri.getPath();
                }
                Uri query = toMediaStoreUri(act, uri);
                // With no MediaStore mapping, the original URI itself is queried for the data
                // column.
                if (query == null) query = uri;
                String[] projection = { MediaStore.MediaColumns.DATA };
                try (Cursor cursor = act.getContentResolver()
                        .query(query, projection, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        if (idx >= 0) {
                            String path = cursor.getString(idx);
                            // An empty path, or one this process cannot read, counts as no path.
                            if (path != null && !path.isEmpty() && new File(path).canRead()) {
                                return path;
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {}
            return null;
        }

        /**
         * Stream-copy the picked image to filesDir/pink/skybox/<face+1>.img,
         * then downscale oversized images. Returns the absolute path, or
         * null on failure (after reporting an error to native).
         */
        private static String copyToPrivateFile(Activity act, Uri uri, int face) {
            File dir = new File(act.getFilesDir(), "pink/skybox");
            if (!dir.exists() && !dir.mkdirs()) {
                NativeBridge.nativeSkyboxPickError("私有目录创建失败");
                return null;
            }
            // Face 0 is stored as "1.img" through face 5 as "6.img". A new pick for the same face
            // overwrites the file.
            File out = new File(dir, (face + 1) + ".img");
            final byte[] buf = new byte[64 * 1024];
            long written = 0;
            // Opened only after the directory exists, so the early return above never leaves a
            // stream open.
            InputStream in = openAny(act, uri);
            if (in == null) {
                NativeBridge.nativeSkyboxPickError("读不到图片");
                return null;
            }
            // Both the opened stream and the output are closed on every path out of this block.
            try (InputStream is = in; FileOutputStream os = new FileOutputStream(out, false)) {
                int n;
                while ((n = is.read(buf)) >= 0) {
                    written += n;
                    // The check runs before writing, so the file never grows past MAX_BYTES.
                    // Exactly 25,165,824 bytes is accepted; one more is rejected.
                    if (written > MAX_BYTES) {
                        // Closed before delete so the file is not held open. The
                        // try-with-resources close afterwards repeats it.
                        os.close();
                        out.delete();
                        NativeBridge.nativeSkyboxPickError("图片超过 24MB");
                        return null;
                    }
                    os.write(buf, 0, n);
                }
            } catch (Throwable t) {
                // Removes a partly written copy.
                out.delete();
                NativeBridge.nativeSkyboxPickError("拷贝图片失败");
                return null;
            }
            // A stream that ends immediately leaves written at 0.
            if (written <= 0) {
                out.delete();
                NativeBridge.nativeSkyboxPickError("图片为空");
                return null;
            }
            // Downscale to MAX_SIDE in place. Best-effort: if this fails
            // we keep the original bytes.
            shrink(out);
            return out.getAbsolutePath();
        }

        private static void shrink(File file) {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // Decodes only the bounds. An undecodable file gives -1 sizes, so the check below
                // returns and the bytes are kept.
                BitmapFactory.decodeFile(file.getPath(), bounds);
                int w = bounds.outWidth, h = bounds.outHeight;
                int longest = Math.max(w, h);
                if (longest <= MAX_SIDE) return;
                BitmapFactory.Options sampling = new BitmapFactory.Options();
                sampling.inSampleSize = 1;
                while ((longest / (sampling.inSampleSize * 2)) >= MAX_SIDE) sampling.inSampleSize *= 2;
                Bitmap src = BitmapFactory.decodeFile(file.getPath(), sampling);
                if (src == null) return;
                // decodeFile at inSampleSize may still exceed MAX_SIDE;
                // scale the rest.
                float scale = (float) MAX_SIDE / Math.max(src.getWidth(), src.getHeight());
                Bitmap dst = src;
                if (scale < 1f) {
                    dst = Bitmap.createScaledBitmap(src,
                            Math.round(src.getWidth() * scale),
                            Math.round(src.getHeight() * scale), true);
                    // createScaledBitmap can return src itself, so src is recycled only when a new
                    // bitmap was made.
                    if (dst != src) src.recycle();
                }
                File tmp = new File(file.getPath() + ".tmp");
                boolean written = false;
                try (FileOutputStream fos = new FileOutputStream(tmp, false)) {
                    // The face is rewritten as JPEG at quality 92 whatever the source format was.
                    written = dst.compress(Bitmap.CompressFormat.JPEG, 92, fos);
                } finally {
                    dst.recycle();
                    // Only a complete JPEG replaces the copy, so a failed write keeps the original.
                    if (!written || !tmp.renameTo(file)) tmp.delete();
                }
            } catch (Throwable ignored) {
                // Downscale is non-critical.
            }
        }

        /**
         * Removes this fragment. getFragmentManager is null once detached.
         */
        private void finish() {
            try {
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    fm.beginTransaction().remove(this).commitAllowingStateLoss();
                }
            } catch (Throwable ignored) {}
        }
    }
}
