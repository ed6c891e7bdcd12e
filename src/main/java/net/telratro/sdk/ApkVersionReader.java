/*
 * Reads the version code from an APK's compiled AndroidManifest.xml and rejects the APK unless its
 * package attribute equals the expected package. readVersionCode copies the manifest entry into
 * memory, capped at 2 MiB, and hands the bytes to parseManifestVersion. That method walks the
 * little-endian binary XML chunks, decodes the string pool, and reads the attributes of the first
 * start element named "manifest". It combines versionCodeMajor with versionCode. Malformed data
 * that throws index or argument exceptions is reported as an IOException.
 */
package net.telratro.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ApkVersionReader {
    /**
     * Caps the major part so that major << 32 | versionCode stays below 2^53.
     */
    private static final long VERSION_CODE_MAJOR_MAX = 0x1f_ffff;

    public static long readVersionCode(String apkPath, String expectedPackage) throws IOException {
        if (expectedPackage == null || expectedPackage.isEmpty()) {
            throw new IOException("Missing module package");
        }
        try (ZipFile zip = new ZipFile(apkPath)) {
            ZipEntry entry = zip.getEntry("AndroidManifest.xml");
            // getSize returns -1 when the size is unknown, so the byte count checked in the read
            // loop is what actually enforces the limit.
            if (entry == null || entry.getSize() > 2L * 1024 * 1024) throw new IOException("Invalid APK manifest");
            var out = new ByteArrayOutputStream();
            try (InputStream input = zip.getInputStream(entry)) {
                var buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // The check comes before the write, so the buffer never grows past 2 MiB.
                    if (out.size() + read > 2 * 1024 * 1024) throw new IOException("Manifest too large");
                    out.write(buffer, 0, read);
                }
            }
            try {
                return parseManifestVersion(out.toByteArray(), expectedPackage);
            } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
                throw new IOException("Malformed APK manifest", e);
            }
        }
    }

    private static long parseManifestVersion(byte[] data, String expectedPackage) throws IOException {
        if (data.length < 8) throw new IOException("Short manifest");
        var buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The file header must be chunk type 3 with an 8-byte header and a total size equal to the
        // byte count.
        if ((buffer.getShort(0) & 0xffff) != 3 || (buffer.getShort(2) & 0xffff) != 8
                || buffer.getInt(4) != data.length) throw new IOException("Not Android binary XML");
        String[] strings = null;
        // Every chunk has size >= headerSize >= 8, so the offset always advances and the loop
        // ends.
        for (int offset = 8; offset < data.length; ) {
            if (data.length - offset < 8) throw new IOException("Short chunk");
            int type = buffer.getShort(offset) & 0xffff;
            int headerSize = buffer.getShort(offset + 2) & 0xffff;
            int size = buffer.getInt(offset + 4);
            if (headerSize < 8 || size < headerSize || size > data.length - offset) {
                throw new IOException("Invalid chunk size");
            }
            // Chunk type 1 is the string pool, 0x0102 a start element
            if (type == 1) {
                if (headerSize < 28) throw new IOException("String pool header");
                int count = buffer.getInt(offset + 8);
                int flags = buffer.getInt(offset + 16);
                int strings_start = buffer.getInt(offset + 20);
                // Computed as a long so a large count cannot overflow; for example, headerSize 28
                // and count 3 give 40, and the string data must start at or after byte 40.
                long index_bytes = (long) headerSize + ((long) count << 2);
                if (count < 0 || count > 65536 || index_bytes > size
                        || strings_start < index_bytes || strings_start >= size) {
                    throw new IOException("String pool bounds");
                }
                strings = new String[count];
                for (int i = 0; i < count; i++) {
                    // A negative relative offset produces text_offset below strings_start and is
                    // rejected on the next line.
                    long relative = buffer.getInt(offset + headerSize + (i << 2));
                    long text_offset = strings_start + relative;
                    if (text_offset < strings_start || text_offset >= size) throw new IOException("String offset");
                    int cursor = offset + (int) text_offset;
                    int byte_len;
                    // Flag 0x100 marks a UTF-8 pool: each entry has a UTF-16 length, which is
                    // skipped, then a UTF-8 byte length, each taking a second byte when the high
                    // bit is set.
                    if ((flags & 0x100) != 0) {
                        int utf16_len = buffer.get(cursor++) & 0xff;
                        if (utf16_len >= 0x80) utf16_len = buffer.get(cursor++) & 0xff;
                        int utf8_len = buffer.get(cursor++) & 0xff;
                        if (utf8_len >= 0x80) utf8_len = (utf8_len & 0x7f) << 8 | (buffer.get(cursor++) & 0xff);
                        byte_len = utf8_len;
                    } else {
                        // UTF-16 entries count 16-bit units, using two units when the top bit is
                        // set; 0x8001 followed by 0x0002 gives 65538 units, which is 131076 bytes.
                        int len = buffer.getShort(cursor) & 0xffff;
                        cursor += 2;
                        if (len >= 0x8000) {
                            len = (len & 0x7fff) << 16 | (buffer.getShort(cursor) & 0xffff);
                            cursor += 2;
                        }
                        if (len < 0 || len > 1_048_576) throw new IOException("String length");
                        byte_len = len << 1;
                    }
                    // Each string must end inside its own chunk, not just inside the file.
                    if (byte_len < 0 || cursor > offset + size || byte_len > offset + size - cursor) {
                        throw new IOException("String bounds");
                    }
                    strings[i] = new String(data, cursor, byte_len, (flags & 0x100) != 0
                            ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16LE);
                }
            } else if (type == 0x0102) {
                // A start element before any string pool has no names to resolve, so it is
                // rejected; the body needs 20 bytes for the fields read below.
                if (strings == null || headerSize < 16 || size - headerSize < 20) {
                    throw new IOException("Element header");
                }
                int element = offset + headerSize;
                int name = buffer.getInt(element + 4);
                if (name < 0 || name >= strings.length) throw new IOException("Manifest string index");
                if ("manifest".equals(strings[name])) {
                    int attrs_start = buffer.getShort(element + 8) & 0xffff;
                    int attr_size = buffer.getShort(element + 10) & 0xffff;
                    int attr_count = buffer.getShort(element + 12) & 0xffff;
                    // attrs_start is measured from the body start; all attributes together must
                    // fit in the chunk, and the sum is computed as a long.
                    if (attrs_start < 20 || attr_size < 20
                            || (long) attrs_start + (long) attr_count * attr_size + headerSize > size) {
                        throw new IOException("Attribute bounds");
                    }
                    // -1 marks a missing versionCode; versionCodeMajor defaults to 0 when absent.
                    long version_code = -1, major = 0;
                    String package_name = null;
                    for (int i = 0; i < attr_count; i++) {
                        int attr = element + attrs_start + i * attr_size;
                        int namespace = buffer.getInt(attr);
                        int raw = buffer.getInt(attr + 16);
                        int value_type = buffer.get(attr + 15) & 0xff;
                        int attr_name = buffer.getInt(attr + 4);
                        if (attr_name < 0 || attr_name >= strings.length) {
                            throw new IOException("Manifest string index");
                        }
                        String key = strings[attr_name];
                        // The package attribute has no namespace; its raw string index is
                        // preferred, otherwise a string-typed value (type 3) supplies the index,
                        // and any other type fails the check below.
                        if (namespace == -1 && "package".equals(key)) {
                            int indirect = buffer.getInt(attr + 8);
                            if (indirect >= 0) raw = indirect;
                            else if (value_type != 3) raw = -1;
                            if (raw < 0 || raw >= strings.length) {
                                throw new IOException("Manifest string index");
                            }
                            package_name = strings[raw];
                            continue;
                        }
                        // Other attributes without a namespace are ignored.
                        if (namespace < 0) continue;
                        if (namespace < 0 || namespace >= strings.length) {
                            throw new IOException("Manifest string index");
                        }
                        if (!"http://schemas.android.com/apk/res/android"
                                .equals(strings[namespace])
                                || !("versionCode".equals(key) || "versionCodeMajor".equals(key))) continue;
                        // Only decimal (0x10) and hex (0x11) integers are accepted; a version
                        // attribute of any other type fails the whole read instead of being
                        // skipped.
                        if (value_type != 0x10 && value_type != 0x11) {
                            throw new IOException("Non-integer version code");
                        }
                        // Read as unsigned, so raw 0xFFFFFFFF becomes 4294967295 and is not
                        // mistaken for the -1 "missing" marker.
                        if ("versionCode".equals(key)) version_code = Integer.toUnsignedLong(raw);
                        else major = Integer.toUnsignedLong(raw);
                    }
                    // Checked after the loop, so attribute order does not matter; a missing
                    // package leaves null and fails as well.
                    if (!expectedPackage.equals(package_name)) {
                        throw new IOException("APK package does not match module: " + package_name);
                    }
                    if (version_code < 0 || major > VERSION_CODE_MAJOR_MAX) {
                        throw new IOException("Version code out of range");
                    }
                    // For example, major 1 and versionCode 5 give 4294967301; with major 0 and
                    // versionCode 0 the result is 0 and is rejected.
                    long combined = major << 32 | version_code;
                    if (combined < 1) throw new IOException("Invalid module version code");
                    return combined;
                }
            }
            // Other chunk types, and start elements with other names, are stepped over whole.
            offset += size;
        }
        throw new IOException("Manifest element missing");
    }
}
