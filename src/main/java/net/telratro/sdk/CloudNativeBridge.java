/*
 * Opens a session with a native library and routes each session call through it under the instance
 * lock. The library is loaded at most once per process, either by the constructor or earlier
 * through loadLibraryFromPath, using a shared static flag. The constructor then strips the PEM
 * armour from the public key, checks it is an Ed25519 SubjectPublicKeyInfo, and passes the app id
 * bytes and the raw 32-byte key to nCreate. The returned handle is given to every other native
 * call until close destroys it and resets it to 0.
 */
package net.telratro.sdk;

import java.util.Arrays;

public final class CloudNativeBridge implements ApiClient.NativeSession {
    /**
     * Shared by both loaders under the class lock; once set, neither loads again, so whichever
     * runs first decides which library is used.
     */
    private static boolean loaded;
    private final int sdkVersion;
    private long handle;

    public CloudNativeBridge(int sdkVersion, String appId, String publicKeyPem) {
        try {
            loadBundledLibrary();
        } catch (LinkageError | SecurityException e) {
            // Load errors whose message contains "ELF" or "already loaded" become code -19 and all
            // others -18, with the original error kept as the cause.
            String message = String.valueOf(e.getMessage());
            throw new SdkException(message.contains("ELF") || message.contains("already loaded")
                    ? -19 : -18, null, e);
        }
        this.sdkVersion = sdkVersion;
        try {
            // Null arguments, Base64 decode errors and prefix mismatches are all
            // RuntimeExceptions, so they reach SdkException.wrap below.
            if (appId == null || publicKeyPem == null) throw new SdkException(-1);
            byte[] key = java.util.Base64.getDecoder().decode(publicKeyPem
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", ""));
            // DER header of an Ed25519 SubjectPublicKeyInfo; the raw 32-byte key follows it
            byte[] prefix = new byte[]{0x30,0x2a,0x30,0x05,0x06,0x03,0x2b,0x65,0x70,0x03,0x21,0x00};
            // A 44-byte key is the 12-byte prefix plus the 32 raw key bytes, which is exactly what
            // copyOfRange(key, 12, 44) passes on.
            if (key.length != 44) throw new IllegalArgumentException("Ed25519 SPKI required");
            for (int i = 0; i < prefix.length; i++) if (key[i] != prefix[i]) throw new IllegalArgumentException("Ed25519 SPKI required");
            handle = nCreate(sdkVersion, appId.getBytes(java.nio.charset.StandardCharsets.UTF_8), Arrays.copyOfRange(key, 12, 44));
            // Zero means native creation failed; it is also the value close leaves, which the
            // guards below check for.
            if (handle == 0) throw new SdkException(-8);
        } catch (RuntimeException e) {
            throw SdkException.wrap(e);
        }
    }

    private static synchronized void loadBundledLibrary() {
        if (loaded) return;
        System.loadLibrary("cloud_native");
        loaded = true;
    }

    public static synchronized void loadLibraryFromPath(String absolutePath) {
        if (loaded) return;
        // Relative paths are rejected before anything is loaded, and a failed load leaves the flag
        // clear so another attempt can follow.
        if (absolutePath == null || !new java.io.File(absolutePath).isAbsolute()) {
            throw new IllegalArgumentException("Absolute framework-owned SO path required");
        }
        try {
            System.load(absolutePath);
            loaded = true;
        } catch (LinkageError | SecurityException e) {
            String message = String.valueOf(e.getMessage());
            throw new SdkException(message.contains("ELF") || message.contains("already loaded")
                    ? -19 : -18, null, e);
        }
    }

    @Override public synchronized long getHandle(){return handle;}
    @Override public synchronized byte[] begin(String channel){return nBegin(handle,channel.getBytes(java.nio.charset.StandardCharsets.UTF_8));}
    @Override public synchronized void finish(byte[] response,int sdkVersion){
        int code=nFinish(handle,response,sdkVersion);
        // Any nonzero code is thrown; only for -7 is the native business message fetched and
        // decoded as UTF-8 to go with it.
        if(code!=0) throw new SdkException(code,code==-7?new String(nBusiness(handle),java.nio.charset.StandardCharsets.UTF_8):null,null);
    }
    @Override public synchronized boolean isAuthorized(){return handle!=0&&nAuthorized(handle,sdkVersion);}
    @Override public synchronized void cancel(){if(handle!=0)nCancel(handle);}
    /**
     * Resetting the handle makes a second close do nothing, makes cancel skip the native call and
     * makes isAuthorized return false.
     */
    @Override public synchronized void close(){if(handle!=0){nDestroy(handle);handle=0;}}

    public static native long nCreate(int sdkVersion, byte[] id, byte[] key);
    public static native byte[] nBegin(long h, byte[] ch);
    public static native int nFinish(long h, byte[] res, int sdkVersion);
    public static native boolean nAuthorized(long h, int sdkVersion);
    public static native void nCancel(long h); public static native byte[] nBusiness(long h);
    public static native void nDestroy(long h);
}
