/*
 * Persists a remember-me flag and card key in a small binary file inside the given directory, with
 * the fields mirroring that file. Writes go to a synced temporary file that is then moved over the
 * real one, so an interrupted save leaves either the old contents or the new. load validates the
 * header, key length and absence of trailing bytes before touching any field. savedKey holds the
 * last entered key in memory even when remembering is off, so switching remember back on can
 * restore and persist it.
 */
package com.zalravio.pink;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class RememberedLogin {
    private static final int MAGIC = 0x4d524c31; // MRL1
    private final File file;
    /**
     * These defaults stay in effect when no file exists yet.
     */
    boolean rememberMe = true;
    String cardKey = "";
    private String savedKey = "";

    RememberedLogin(File dir) {
        file = new File(dir, "mist-remembered-login-v1");
    }

    private void save() throws IOException {
        File temporary = new File(file.getPath() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temporary);
             DataOutputStream out = new DataOutputStream(stream)) {
            // The write order of int header, boolean, then UTF string must match the read order in
            // load.
            out.writeInt(MAGIC);
            out.writeBoolean(rememberMe);
            out.writeUTF(cardKey);
            out.flush();
            // Syncing before the move makes sure the renamed file's contents are already on disk.
            stream.getFD().sync();
        }
        try {
            Files.move(temporary.toPath(), file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    void saveCredentials(String key, boolean remember) throws IOException {
        savedKey = key;
        rememberMe = remember;
        // With remember off, an empty key is written, so the entered key stays only in savedKey.
        cardKey = remember ? key : "";
        save();
    }

    void load() throws IOException {
        if (!file.exists()) {
            return;
        }
        try (DataInputStream in =
                new DataInputStream(new FileInputStream(file))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("Bad login preferences");
            }
            boolean remember = in.readBoolean();
            String key = in.readUTF();
            // Rejects keys longer than 256 characters and any extra byte after the string. Because
            // fields are assigned only after these checks, a bad file leaves the current state
            // unchanged.
            if (key.length() > 256 || in.read() != -1) {
                throw new IOException("Bad login preferences");
            }
            rememberMe = remember;
            // A key stored alongside a false flag is discarded, so savedKey is empty afterward and
            // re-enabling restores nothing.
            if (!remember) {
                key = "";
            }
            cardKey = key;
            savedKey = key;
        }
    }

    void setRememberMe(boolean remember) throws IOException {
        // An unchanged flag skips the disk write.
        if (rememberMe == remember) {
            return;
        }
        rememberMe = remember;
        cardKey = remember ? savedKey : "";
        save();
    }
}
