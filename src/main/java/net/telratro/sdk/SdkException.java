/*
 * Turns failures into one unchecked exception that carries a negative SDK code, a Chinese user
 * message, an error kind and a retry flag. wrap maps any Throwable to a code by its type, or by a
 * code found in its message. The constructor copies kind and retry flag from an
 * ApiClient.RequestException cause, and messageFor supplies the text otherwise.
 */
package net.telratro.sdk;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONException;

public final class SdkException extends IllegalStateException {
    public final int code;
    public final String errorKind;
    public final boolean retryable;
    public final String detail;

    public SdkException(int code) { this(code, null, null); }

    public SdkException(int code, String detail, Throwable cause) {
        // The message is CLOUD_ERROR=, the code, a full-width colon, then the RequestException's
        // own message if that is the cause, otherwise the fixed text for the code; for example new
        // SdkException(-14) reads CLOUD_ERROR=-14：请求已取消.
        super("CLOUD_ERROR=" + code + "：" + (cause instanceof ApiClient.RequestException ? cause.getMessage() : messageFor(code)), cause);
        this.code = code;
        this.detail = detail;
        ApiClient.RequestException request = cause instanceof ApiClient.RequestException ? (ApiClient.RequestException) cause : null;
        this.errorKind = request == null ? "unknown" : request.kind;
        // Without a RequestException cause, errorKind is unknown and retryable is true whatever
        // the code.
        this.retryable = request == null || request.retryable;
    }

    /**
     * Only -21 through -1 have their own text; zero, positive or any other code gets the generic
     * unknown-error text.
     */
    public static String messageFor(int code) {
        if (code == -21) return "内嵌桥接尚未注册，请先初始化主 SO";
        if (code == -20) return "缓冲区容量不足";
        if (code == -19) return "ABI 或 ClassLoader 不兼容，请重新适配";
        if (code == -18) return "NATIVE_LOAD_FAILED：SDK 加载失败，请检查库文件";
        if (code == -17) return "TLS 连接失败，请检查系统时间、证书和网络";
        if (code == -16) return "网络不可用，请检查连接";
        if (code == -15) return "队列或实例繁忙，请稍后重试";
        if (code == -14) return "请求已取消";
        if (code == -13) return "授权范围不匹配";
        if (code == -12) return "请求不匹配或旧响应";
        if (code == -11) return "设备不匹配";
        if (code == -10) return "应用不匹配";
        if (code == -9) return "响应格式错误或缺少字段";
        if (code == -8) return "SDK 内部错误";
        if (code == -7) return "卡密不存在，请检查卡密填写是否有空格或者输错了";
        if (code == -6) return "登录超时，结果可能已提交，请勿自动重试";
        if (code == -5) return "协议或响应时间不匹配";
        if (code == -4) return "验签失败，请勿开启功能";
        if (code == -3) return "请求状态无效或重复提交";
        if (code == -2) return "实例已销毁或句柄无效";
        if (code == -1) return "参数错误，请检查接入配置";
        return "未知 SDK 错误";
    }

    public static SdkException wrap(Throwable cause) {
        if (cause instanceof SdkException) return (SdkException) cause;
        if (cause instanceof ApiClient.RequestException) return new SdkException(((ApiClient.RequestException) cause).code, null, cause);
        // Checked ahead of the generic IOException branch, of which SSLException is a subclass, so
        // TLS failures keep -17 rather than -16.
        if (cause instanceof SSLException) return new SdkException(-17, null, cause);
        // Must precede the InterruptedIOException and IOException checks: SocketTimeoutException
        // subclasses both, so moving it down would report a timeout as -14 instead of -6.
        if (cause instanceof SocketTimeoutException) return new SdkException(-6, null, cause);
        if (cause instanceof RejectedExecutionException) return new SdkException(-15, null, cause);
        if (cause instanceof InterruptedException || cause instanceof InterruptedIOException) return new SdkException(-14, null, cause);
        if (cause instanceof LinkageError) return new SdkException(-19, null, cause);
        if (cause instanceof JSONException) return new SdkException(-9, null, cause);
        if (cause instanceof IllegalArgumentException) return new SdkException(-1, null, cause);
        if (cause instanceof IOException) {
            String message = cause.getMessage();
            // Any other IOException whose message mentions 超时 or timeout becomes -6, otherwise
            // -16; a null message always gives -16.
            return new SdkException(message != null && (message.contains("超时") || message.contains("timeout")) ? -6 : -16, null, cause);
        }
        if (cause instanceof SecurityException) return new SdkException(-4, null, cause);
        // Recover an error code embedded in the message of a native/embedded failure
        String message = cause.getMessage();
        if (message != null) {
            // A message such as CLOUD_NATIVE_ERROR=-18 yields code -18; only the first match
            // counts, and without one the failure becomes -8.
            Matcher matcher = Pattern.compile("CLOUD_(?:NATIVE|EMBEDDED)_ERROR=(-?[0-9]+)").matcher(message);
            if (matcher.find()) return new SdkException(Integer.parseInt(matcher.group(1)), null, cause);
        }
        return new SdkException(-8, null, cause);
    }
}
