package app.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class SupportTest {
    @Test
    public void byteCodecKeepsTheSignOfInt32AndDropsItElsewhere() {
        byte[] buffer = {1, 0, 0, (byte) 0x80, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0};
        assertEquals(0x80000001, ByteCodec.readInt32LE(buffer, 0));
        assertEquals(16_777_215, ByteCodec.readUInt24LE(buffer, 4));

        byte[] written = new byte[8];
        ByteCodec.writeInt56LE(0x1122334455667788L, written, 0);
        assertArrayEquals(new byte[]{(byte) 0x88, 0x77, 0x66, 0x55, 0x44, 0x33, 0x22, 0}, written);

        byte[] words = new byte[32];
        ByteCodec.writeInt32LE(-2, words, 28);
        int[] target = new int[8];
        ByteCodec.readWords(words, target);
        assertEquals(-2, target[7]);
    }

    @Test
    public void holderIsPerThreadAndPropertyReadsTheSystemProperty() throws Exception {
        ContextHolder.local.set("main");
        AtomicReference<Object> seen = new AtomicReference<>("unset");
        Thread other = new Thread(() -> seen.set(ContextHolder.local.get()));
        other.start();
        other.join();
        assertNull(seen.get());
        assertEquals("main", ContextHolder.local.get());
        ContextHolder.local.remove();

        String key = "org.bouncycastle.dh.allow_unsafe_p_value";
        System.clearProperty(key);
        assertNull(new UnsafePValueProperty().run());
        System.setProperty(key, "true");
        assertEquals("true", new UnsafePValueProperty().run());
        System.clearProperty(key);
    }
}
