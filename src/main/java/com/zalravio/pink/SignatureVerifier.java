/*
 * Computes a lowercase hex SHA-256 of the single signing certificate of the module APK at a given
 * path, and refuses packages with another name or with other than exactly one signer. The archive
 * is read first with the signing-certificates flag, then with the legacy signatures flag. Only if
 * both give nothing does it use the installed package's info, and only when that package's source
 * directory is the same canonical file. selectSignatures checks the package name and turns empty
 * results into null, so each loop moves on to its next flag.
 */
package com.zalravio.pink;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;

final class SignatureVerifier {
    private static final String PACKAGE_NAME = "com.zalravio.pink";

    static String computeSignatureHash(PackageManager packageManager,
            String apkPath) throws Exception {
        File apkFile = new File(apkPath);
        // Checked up front so an unreadable path gives a clear IOException instead of surfacing
        // later as a missing signature.
        if (!apkFile.isFile() || !apkFile.canRead()) {
            throw new IOException("无法读取模块文件，请重启游戏或重新启用模块");
        }

        Signature[] signatures = null;
        int[] archiveFlags = new int[] {
                PackageManager.GET_SIGNING_CERTIFICATES,
                PackageManager.GET_SIGNATURES
        };
        for (int flags : archiveFlags) {
            PackageInfo archiveInfo = null;
            try {
                // A parse that throws is treated like a null result, and the loop tries the next
                // flag.
                archiveInfo = packageManager.getPackageArchiveInfo(apkPath, flags);
            } catch (RuntimeException ignored) {
            }
            signatures = selectSignatures(archiveInfo, flags);
            if (signatures != null) {
                break;
            }
        }

        if (signatures == null) {
            int[] installedFlags = new int[] {
                    PackageManager.GET_SIGNING_CERTIFICATES,
                    PackageManager.GET_SIGNATURES
            };
            for (int flags : installedFlags) {
                PackageInfo installedInfo = null;
                try {
                    installedInfo = packageManager.getPackageInfo(PACKAGE_NAME, flags);
                } catch (PackageManager.NameNotFoundException
                        | RuntimeException ignored) {
                }
                // Installed info is used only when its sourceDir resolves to the same file as
                // apkPath, so another copy's signatures are never hashed for this path.
                // getCanonicalFile may throw IOException, which propagates to the caller.
                if (installedInfo == null
                        || installedInfo.applicationInfo == null
                        || installedInfo.applicationInfo.sourceDir == null
                        || !apkFile.getCanonicalFile().equals(new File(
                                installedInfo.applicationInfo.sourceDir).getCanonicalFile())) {
                    continue;
                }
                signatures = selectSignatures(installedInfo, flags);
                if (signatures != null) {
                    break;
                }
            }
        }

        // Still null here means both the archive lookups and the installed-package lookups gave
        // nothing.
        if (signatures == null) {
            throw new IOException(
                    "无法读取模块签名，请确认安装完整并重启游戏（身份读取失败）");
        }
        // Exactly one signer is required. An APK that reports two signers is rejected rather than
        // having one of them hashed.
        if (signatures.length != 1 || signatures[0] == null) {
            throw new SecurityException("模块签名不匹配，请安装原签名版本");
        }

        StringBuilder result = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256")
                .digest(signatures[0].toByteArray())) {
            // Each byte is masked to 0..255 and printed as two hex digits, so the result is always
            // 64 characters. For example, byte -1 becomes 0xff, written as "ff".
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    private static Signature[] selectSignatures(PackageInfo packageInfo,
            int requestedFlags) {
        if (packageInfo == null) {
            return null;
        }
        // A name mismatch throws instead of returning null, so it aborts the whole computation
        // rather than falling through to the next flag.
        if (!PACKAGE_NAME.equals(packageInfo.packageName)) {
            throw new SecurityException("模块包名不匹配，请安装完整版本");
        }

        Signature[] signatures;
        if (requestedFlags == PackageManager.GET_SIGNING_CERTIFICATES) {
            // SigningInfo is missing on older platforms
            try {
                signatures = SigningInfoCompat.getApkContentsSigners(packageInfo);
            } catch (LinkageError e) {
                // Null makes the caller retry with GET_SIGNATURES.
                return null;
            }
        } else {
            signatures = packageInfo.signatures;
        }
        if (signatures == null || signatures.length == 0) {
            return null;
        }
        return signatures;
    }

    /**
     * Keeps the only SigningInfo reference in its own class, so a missing class shows up as the
     * LinkageError that selectSignatures catches.
     */
    private static final class SigningInfoCompat {
        static Signature[] getApkContentsSigners(PackageInfo packageInfo) {
            SigningInfo signingInfo = packageInfo.signingInfo;
            return signingInfo == null
                    ? null
                    : signingInfo.getApkContentsSigners();
        }
    }
}
