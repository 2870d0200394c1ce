// Stand-in for usb4java with one Unitor8 MkII attached, for the tests and the stand-in start, since no such device is here.
package org.usb4java;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public final class BufferUtils {
    public static ByteBuffer allocateByteBuffer(int size) {
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }

    public static IntBuffer allocateIntBuffer() {
        return allocateByteBuffer(Integer.BYTES).asIntBuffer();
    }
}
