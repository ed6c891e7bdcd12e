package com.zalravio.pink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;

import javax.net.ssl.SSLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LicenseMessages' keyword order and RememberedLogin's file checks. */
public class LoginRulesTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void licenseTextMapsByTheFirstMatchingKeywordGroup() {
        String missing = "卡密不存在，请检查卡密填写是否有空格或者输错了";
        assertEquals(missing, LicenseMessages.licenseErrorMessage("服务端拒绝授权，请查看可信业务提示"));
        assertEquals(missing, LicenseMessages.licenseErrorMessage("卡密错误，设备已到期"));
        assertEquals("卡密已到期，请更换有效卡密", LicenseMessages.licenseErrorMessage("设备到期"));
        assertEquals("卡密绑定信息不匹配，请联系管理员", LicenseMessages.licenseErrorMessage("IP changed"));
        assertEquals("卡密已到期，请更换有效卡密", LicenseMessages.licenseErrorMessage("License EXPIRED on this device"));
        assertEquals("卡密与当前设备不匹配，请联系管理员", LicenseMessages.licenseErrorMessage("HWID mismatch"));
        assertEquals("当前版本不可用，请更新模块", LicenseMessages.licenseErrorMessage("version too old"));
        assertEquals("验证未通过，请检查卡密后重试", LicenseMessages.licenseErrorMessage(null));

        assertEquals("云验证组件加载不兼容，请更新模块并重启游戏",
                LicenseMessages.verificationErrorMessage(new IllegalStateException(new UnsatisfiedLinkError())));
        assertEquals("验证连接超时，请切换网络后重试",
                LicenseMessages.verificationErrorMessage(new IOException(new SocketTimeoutException())));
        assertEquals("验证域名解析失败，请检查网络或私人 DNS", LicenseMessages.verificationErrorMessage(new UnknownHostException()));
        assertEquals("验证安全连接失败，请检查系统时间或切换网络", LicenseMessages.verificationErrorMessage(new SSLException("x")));
        assertEquals("网络连接失败，请检查网络后重试", LicenseMessages.verificationErrorMessage(new IOException()));
        assertEquals("验证失败，请稍后重试", LicenseMessages.verificationErrorMessage(new RuntimeException(new IOException())));
    }

    private File write(int magic, String key, int trailing) throws IOException {
        File dir = folder.newFolder();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "mist-remembered-login-v1")))) {
            out.writeInt(magic);
            out.writeBoolean(true);
            out.writeUTF(key);
            if (trailing >= 0) out.write(trailing);
        }
        return dir;
    }

    private void assertBadFile(File dir) {
        RememberedLogin login = new RememberedLogin(dir);
        try {
            login.load();
            fail("a bad file was read");
        } catch (IOException expected) {
            assertEquals("", login.cardKey);
            assertTrue(login.rememberMe);
        }
    }

    @Test
    public void rememberedLoginChecksItsFileAndRestoresTheSessionKey() throws Exception {
        assertBadFile(write(0x12345678, "KEY", -1));
        assertBadFile(write(0x4d524c31, "KEY", 0));
        assertBadFile(write(0x4d524c31, "K".repeat(257), -1));
        RememberedLogin good = new RememberedLogin(write(0x4d524c31, "KEY", -1));
        good.load();
        assertEquals("KEY", good.cardKey);

        File dir = folder.newFolder();
        RememberedLogin login = new RememberedLogin(dir);
        login.saveCredentials("SESSION", false);
        assertEquals("", login.cardKey);
        login.setRememberMe(true);
        assertEquals("SESSION", login.cardKey);
        RememberedLogin reread = new RememberedLogin(dir);
        reread.load();
        assertEquals("SESSION", reread.cardKey);
        assertFalse(new File(dir, "mist-remembered-login-v1.tmp").exists());
        assertTrue(Files.size(new File(dir, "mist-remembered-login-v1").toPath()) > 0);
    }
}
