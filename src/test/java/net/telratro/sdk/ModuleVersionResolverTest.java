/*
 * Checks the order in which ModuleVersionResolver.getModuleVersion finds a module's version: an
 * explicit APK path first, then APK paths read from an anchor class's loader, then the installed
 * package. anchorListing fakes the loader-listed paths. The single test runs its cases in sequence
 * on one Robolectric context, and registerModule comes last so that every earlier call sees the
 * module as not installed.
 */
package net.telratro.sdk;

import static com.zalravio.pink.PinkExample.MODULE_APK;
import static com.zalravio.pink.PinkExample.registerModule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleVersionResolverTest {
    private static final String MODULE = "com.zalravio.pink";
    private final Context context = RuntimeEnvironment.getApplication();

    /** A class whose loader lists the given APK paths, as Android's path class loader does. */
    private Class<?> anchorListing(String... paths) {
        // Loading is delegated to the test's own loader and only toString is overridden, so a
        // resolver can learn the paths only by parsing this text; paths "/a.apk" give
        // dalvik.system.PathClassLoader[DexPathList[[zip file "/a.apk", ]]], trailing comma kept.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            public String toString() {
                StringBuilder text = new StringBuilder("dalvik.system.PathClassLoader[DexPathList[[");
                for (String path : paths) text.append("zip file \"").append(path).append("\", ");
                return text.append("]]]").toString();
            }
        };
        // A proxy class is defined in the loader passed in, so the returned class reports the fake
        // loader as its own; the handler is never called.
        return Proxy.newProxyInstance(loader, new Class<?>[]{Runnable.class}, (proxy, method, args) -> null).getClass();
    }

    @Test
    public void versionComesFromBoundPathThenLoaderPathsThenInstalledApk() throws Exception {
        assertEquals(1L, ModuleVersionResolver.getModuleVersion(context, MODULE, MODULE_APK, null));
        try {
            // An unreadable bound path must fail even though the anchor lists a good APK, so a
            // bound path gets no fallback.
            ModuleVersionResolver.getModuleVersion(context, MODULE, "/missing/pink.apk", anchorListing(MODULE_APK));
            fail("a failing bound path fell through");
        } catch (IOException expected) {
        }

        // With no bound path, an unreadable listed path is passed over and the readable one gives
        // version 1.
        assertEquals(1L, ModuleVersionResolver.getModuleVersion(context, MODULE, null, anchorListing("/missing/other.apk", MODULE_APK)));
        File copy = new File(context.getCacheDir(), "second.apk");
        Files.copy(new File(MODULE_APK).toPath(), copy.toPath());
        try {
            // Two listed APKs for the same module must raise IllegalStateException rather than one
            // being chosen.
            ModuleVersionResolver.getModuleVersion(context, MODULE, null, anchorListing(MODULE_APK, copy.getPath()));
            fail("one of two module APKs was picked");
        } catch (IllegalStateException expected) {
        }

        try {
            // A blank bound path with nothing listed falls through to the installed package.
            ModuleVersionResolver.getModuleVersion(context, MODULE, " ", anchorListing());
            fail("an uninstalled module had a version");
        } catch (IOException expected) {
        }
        registerModule();
        assertEquals(1L, ModuleVersionResolver.getModuleVersion(context, MODULE, " ", anchorListing()));
    }
}
