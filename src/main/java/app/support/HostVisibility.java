/*
 * Lists the host's installed applications when the BlackBox library is present on this class
 * loader, and returns an empty list when it is not. It reads the PackageManager's mPM field and
 * follows up to six nested BlackBox proxy handlers down to the underlying package service. It then
 * calls that service's two-argument getInstalledApplications through reflection. A non-proxy
 * service, a handler from outside that library, or no method yielding a List each ends in
 * IllegalStateException.
 */
package app.support;

import android.content.pm.PackageManager;
import android.os.Process;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

public abstract class HostVisibility {
    public static List listHostInstalledApps(PackageManager manager) throws NoSuchMethodException, NoSuchFieldException, IllegalAccessException, InvocationTargetException {
        try {
            // Passing false checks only that the class exists, without initializing it.
            Class.forName("top.niunaijun.blackbox.BlackBoxCore", false, HostVisibility.class.getClassLoader());
        } catch (ClassNotFoundException absent) {
            return Collections.emptyList();
        }

        Field binder = manager.getClass().getDeclaredField("mPM");
        binder.setAccessible(true);
        Object service = binder.get(manager);
        if (service == null || !Proxy.isProxyClass(service.getClass())) {
            throw new IllegalStateException("Host visibility unavailable");
        }

        // Unwrap the BlackBox proxy layers to reach the host package service.
        Object base = service;
        // The cap of six stops a long or cyclic chain from looping forever; if layers remain past
        // that, the method search below runs on a proxy.
        for (int depth = 0; depth < 6 && Proxy.isProxyClass(base.getClass()); depth++) {
            InvocationHandler handler = Proxy.getInvocationHandler(base);
            String handlerName = handler.getClass().getName();
            if (!handlerName.startsWith("top.niunaijun.blackbox.")) {
                throw new IllegalStateException("Unsupported package proxy");
            }
            // This handler keeps its target in a base field, while every other handler is reached
            // through its public getBase method.
            if (handlerName.equals("top.niunaijun.blackbox.utils.PermissionContextCompat$ServiceHandler")) {
                Field nested = handler.getClass().getDeclaredField("base");
                nested.setAccessible(true);
                base = nested.get(handler);
            } else {
                base = handler.getClass().getMethod("getBase").invoke(handler);
            }
        }

        Method[] methods = base.getClass().getMethods();
        for (Method method : methods) {
            if (!method.getName().equals("getInstalledApplications") || method.getParameterTypes().length != 2) {
                continue;
            }
            // Zero flags are boxed as long or int to match whichever type the method's first
            // parameter declares.
            Object flags = method.getParameterTypes()[0] == Long.TYPE ? (Number) Long.valueOf(0L) : Integer.valueOf(0);
            method.setAccessible(true);
            // Second argument is the Android user id derived from the uid.
            Object result = method.invoke(base, flags, Process.myUid() / 100000);
            // The result is unwrapped through its getList method; a non-List value lets the loop
            // try the next matching overload.
            Object visible = result.getClass().getMethod("getList").invoke(result);
            if (visible instanceof List) {
                return (List) visible;
            }
        }
        throw new IllegalStateException("Host visibility unavailable");
    }
}
