package com.belranor.ling.shadows;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * android-gif-drawable decodes GIFs in an Android-only native library (libpl_droidsonroids_gif.so,
 * built for bionic), which the JVM cannot load. This shadow skips the library load and answers the
 * natives with a plain one-frame GIF: its width and height are read from the GIF header of a file or
 * byte array (1x1 for other sources), so that GifImageView / GifDrawable can be created and sized in
 * tests. A file that is missing or no GIF fails as in the library (GifIOException).
 * Register it in robolectric.properties: shadows=com.belranor.ling.shadows.ShadowGifInfoHandle
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {
    /**
     * Starts at 1 and only grows, so each open gets its own pointer and none is 0.
     */
    private static final AtomicLong NEXT_POINTER = new AtomicLong(1);
    /** pointer -> {width, height} */
    private static final Map<Long, int[]> SIZES = new ConcurrentHashMap<>();

    @Implementation
    protected static void __staticInitializer__() {
        // the real one calls LibraryLoader.loadLibrary()
    }

    private static long open(byte[] header) {
        // Sources that are not GIFs, and headers under 10 bytes, give 1x1.
        int[] size = {1, 1};
        if (header != null && header.length >= 10 && header[0] == 'G' && header[1] == 'I' && header[2] == 'F') {
            // logical screen width and height: little-endian 16-bit at bytes 6 and 8
            size[0] = (header[6] & 0xff) | (header[7] & 0xff) << 8;
            // Bytes 6 to 9 of 40 01 F0 00 give 0x0140 by 0x00F0, that is 320x240.
            size[1] = (header[8] & 0xff) | (header[9] & 0xff) << 8;
        }
        long pointer = NEXT_POINTER.getAndIncrement();
        SIZES.put(pointer, size);
        return pointer;
    }

    @Implementation
    protected static long openFileDescriptor(FileDescriptor fd, long offset, boolean closeOriginal) {
        // The descriptor, buffer and stream are never read, so these always give 1x1.
        return open(null);
    }

    @Implementation
    protected static long openByteArray(byte[] bytes) {
        return open(bytes);
    }

    @Implementation
    protected static long openDirectByteBuffer(ByteBuffer buffer) {
        return open(null);
    }

    @Implementation
    protected static long openStream(InputStream stream) {
        return open(null);
    }

    @Implementation
    protected static long openFile(String path) throws Exception {
        byte[] header = new byte[10];
        int error = 0;
        try (InputStream in = new FileInputStream(path)) {
            // A file under 10 bytes, including an empty one, counts as not a GIF.
            if (in.read(header) < header.length || header[0] != 'G' || header[1] != 'I' || header[2] != 'F') {
                error = 103; // D_GIF_ERR_NOT_GIF_FILE
            }
        } catch (IOException e) {
            error = 101; // D_GIF_ERR_OPEN_FAILED
        }
        if (error != 0) {
            // Builds the library's own GifIOException from the code, so callers get the exception
            // type they catch.
            Method fromCode = Class.forName("pl.droidsonroids.gif.GifIOException").getDeclaredMethod("fromCode", int.class);
            fromCode.setAccessible(true);
            throw (IOException) fromCode.invoke(null, error);
        }
        return open(header);
    }

    @Implementation
    protected static int getWidth(long ptr) {
        int[] size = SIZES.get(ptr);
        // An unknown pointer gives 1, as for sources that are not GIFs.
        return size != null ? size[0] : 1;
    }

    @Implementation
    protected static int getHeight(long ptr) {
        int[] size = SIZES.get(ptr);
        return size != null ? size[1] : 1;
    }

    @Implementation
    protected static int getNumberOfFrames(long ptr) {
        // Every GIF has one frame here, so nothing animates.
        return 1;
    }
}
