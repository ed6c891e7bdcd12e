/*
 * Turns raw failure text from the license service, and exceptions thrown while verifying, into
 * fixed user-facing Chinese messages. licenseErrorMessage lowercases the server text and tests
 * keyword groups in a fixed order, where the first group that matches decides the message.
 * verificationErrorMessage walks the exception's cause chain looking for specific linkage and
 * network failures, then falls back on the type of the outer exception.
 */
package com.zalravio.pink;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLException;

final class LicenseMessages {
    static String licenseErrorMessage(String rawMessage) {
        // A null message becomes an empty string, which matches no keyword and so ends at the
        // generic fallback. Locale.ROOT keeps the lowercasing of English keywords the same on
        // every device locale.
        String message = rawMessage == null ? "" : rawMessage.toLowerCase(Locale.ROOT);
        if (message.equals("服务端拒绝授权，请查看可信业务提示")
                || message.equals("服务端拒绝：读取已验签业务说明")) {
            return "卡密不存在，请检查卡密填写是否有空格或者输错了";
        }
        // The Chinese keyword groups are all tested before the English ones, and order decides
        // overlaps. For example, text containing both 到期 and 设备 is reported as expired because the
        // expiry group comes first.
        if (message.equals("卡密不存在，请检查卡密填写是否有空格或者输错了")
                || message.contains("不存在")
                || message.contains("无效")
                || message.contains("错误")) {
            return "卡密不存在，请检查卡密填写是否有空格或者输错了";
        }
        if (message.contains("到期")
                || message.contains("过期")) {
            return "卡密已到期，请更换有效卡密";
        }
        if (message.contains("停用")
                || message.contains("封禁")
                || message.contains("停止")) {
            return "卡密或应用已停用，请联系管理员";
        }
        if (message.contains("设备")
                || message.contains("绑定")
                || message.contains("ip")) {
            return "卡密绑定信息不匹配，请联系管理员";
        }
        if (message.contains("次数")
                || message.contains("耗尽")) {
            return "卡密可用次数不足，请联系管理员";
        }
        if (message.contains("expired")
                || message.contains("expiry")
                || message.contains("subscription")) {
            return "卡密已到期，请更换有效卡密";
        }
        if (message.contains("banned")
                || message.contains("blacklist")
                || message.contains("disabled")) {
            return "卡密已被停用，请联系管理员";
        }
        if (message.contains("hwid")
                || message.contains("hardware")
                || message.contains("device")) {
            return "卡密与当前设备不匹配，请联系管理员";
        }
        if (message.contains("invalid license")
                || message.contains("license key")
                || message.contains("not found")) {
            return "卡密不存在，请检查卡密填写是否有空格或者输错了";
        }
        if (message.contains("session")) {
            return "登录状态已失效，请重新登录";
        }
        if (message.contains("version")
                || message.contains("invalidver")) {
            return "当前版本不可用，请更新模块";
        }
        if (message.contains("rate")
                || message.contains("too many")) {
            return "操作过于频繁，请稍后重试";
        }
        // Reached for any text that matched no group, including an empty or null message.
        return "验证未通过，请检查卡密后重试";
    }

    static String verificationErrorMessage(Exception error) {
        // Each level of the chain is tested against all four types before moving to its cause, so
        // the outermost matching exception wins.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof LinkageError) {
                return "云验证组件加载不兼容，请更新模块并重启游戏";
            }
            if (cause instanceof SocketTimeoutException) {
                return "验证连接超时，请切换网络后重试";
            }
            if (cause instanceof UnknownHostException) {
                return "验证域名解析失败，请检查网络或私人 DNS";
            }
            if (cause instanceof SSLException) {
                return "验证安全连接失败，请检查系统时间或切换网络";
            }
            // Stops on a cause that points to itself so the walk cannot loop forever.
            if (cause.getCause() == cause) {
                break;
            }
        }
        // Only the outer exception is tested here, so an IOException wrapped inside another
        // exception gets the generic message.
        if (error instanceof IOException) {
            return "网络连接失败，请检查网络后重试";
        }
        return "验证失败，请稍后重试";
    }
}
