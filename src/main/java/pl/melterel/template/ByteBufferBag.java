/*
 * Recycles ByteBuffers through one process-wide instance: callers take a buffer of an exact
 * capacity with getBuffer and hand it back with putBuffer, all under the instance lock. A running
 * byte total of the free list is checked against the limit after each put and limit change. clear
 * only drops the static reference, so the next getInstance starts an empty pool.
 */
package pl.melterel.template;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Thread-safe pool of heap ByteBuffers, handed out cleared. The free buffers kept stay within
 * setMaxSize bytes, the oldest ones are dropped first.
 */
class ByteBufferBag {
    private static ByteBufferBag instance;

    private final LinkedList<ByteBuffer> buffers = new LinkedList<>();
    /**
     * Zero until setMaxSize is called, so until then trim drops every returned buffer of nonzero
     * capacity and nothing is reused.
     */
    private long maxSize;
    private long size;

    public static synchronized ByteBufferBag getInstance() {
        if (instance == null)
            instance = new ByteBufferBag();
        return instance;
    }

    public static synchronized void clear() {
        instance = null;
    }

    private ByteBufferBag() {
    }

    public synchronized void setMaxSize(long max) {
        maxSize = max;
        trim();
    }

    public synchronized ByteBuffer getBuffer(int bufSize) {
        for (Iterator<ByteBuffer> it = buffers.iterator(); it.hasNext(); ) {
            ByteBuffer b = it.next();
            // Only an exact match is reused; a request for 4096 never takes an 8192 buffer but
            // allocates anew.
            if (b.capacity() == bufSize) {
                it.remove();
                size -= bufSize;
                b.clear();
                return b;
            }
        }
        return ByteBuffer.allocate(bufSize);
    }

    public synchronized void putBuffer(ByteBuffer b) {
        buffers.addLast(b);
        size += b.capacity();
        trim();
    }

    private void trim() {
        while (size > maxSize && !buffers.isEmpty())
            size -= buffers.removeFirst().capacity();
    }
}
