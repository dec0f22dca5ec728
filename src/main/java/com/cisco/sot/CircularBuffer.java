/*
 * Fixed-capacity FIFO ring of bytes: write copies bytes in from a ByteBuffer, and read or skip
 * consume them, wrapping at the end of the backing buffer. readIndex and writeIndex are equal both
 * when the ring is empty and when it is full, so available is what tells the two apart.
 */
package com.cisco.sot;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public class CircularBuffer {
    private ByteBuffer bb;
    private int available;
    private int readIndex;
    private int writeIndex;
    
    public CircularBuffer(int capacity, int type) {
        available = 0;
        readIndex = 0;
        writeIndex = 0;
        bb = ByteBuffer.allocate(capacity);
    }
    
    public synchronized void write(ByteBuffer ar, int enq) throws BufferOverflowException {
        if (enq == 0)
            return;
        
        // Rejects the whole write if it exceeds free space; with capacity 8 and 6 bytes available,
        // at most 2 more fit.
        if (enq + available > bb.capacity())
            throw new BufferOverflowException();
        
        bb.position(writeIndex);
        int savedArLimit = ar.limit();
        int arIndex = ar.position();
        
        // Free space runs from writeIndex to the end, then from 0 up to readIndex. Example:
        // capacity 8, readIndex 2, writeIndex 6, enq 4 puts 2 bytes at 6..7 and 2 at 0..1, and
        // writeIndex ends at 2.
        if (readIndex <= writeIndex)
        {
            int remain = bb.capacity() - writeIndex;
            if (enq <= remain)
            {
                ar.limit(arIndex + enq);
                
                bb.put(ar);
            }
            else
            {
                ar.limit(arIndex + remain);
                
                bb.put(ar);
                
                bb.position(0);
                ar.limit(arIndex + enq);
    
                bb.put(ar);
            }
        } else
        {
            // Free space is the single gap before readIndex, which the overflow check has already
            // shown is large enough.
            ar.limit(arIndex + enq);
            
            bb.put(ar);
        }
        writeIndex = bb.position();
        if (writeIndex == bb.capacity())
            writeIndex = 0;
        available += enq;
        // Restores the caller's limit; ar's position stays advanced by enq bytes.
        ar.limit(savedArLimit);
    }
    
    public synchronized int read(byte ar[], int offset, int deq) {
        if (available == 0)
            return 0;
        
        if (available < deq)
            deq = available;
        
        bb.position(readIndex);
        // Data is contiguous only when readIndex < writeIndex; equal indexes here mean a full
        // ring, because the empty case returned above.
        if (readIndex < writeIndex)
        {
            bb.get(ar, offset, deq);
        }
        else
        {
            int remaining = bb.capacity() - readIndex;
            if (deq > remaining)
            {
                bb.get(ar, offset, remaining);
                
                bb.position(0);
                
                bb.get(ar, offset + remaining, deq - remaining);
            }
            else
            {
                bb.get(ar, offset, deq);
            }
            
        }
        readIndex = bb.position();
        if (readIndex == bb.capacity())
            readIndex = 0;
        available -= deq;
        return deq;
    }
    
    public synchronized long skip(long deq) {
        if (available == 0 || deq <= 0L)
            return 0L;
        if (deq > available)
            deq = available;
        if (readIndex < writeIndex)
        {
            readIndex += deq;
        }
        else
        {
            // Same wrap arithmetic as read, moving the index without copying any bytes.
            int remaining = bb.capacity() - readIndex;
            if (deq > remaining)
                readIndex = (int)(deq - remaining);
            else
                readIndex += deq;
        }
        if (readIndex == bb.capacity())
            readIndex = 0;
        available -= (int)deq;
        return deq;
    }
    
    public int available() {
        return available;
    }
    
    public int capacity() {
        return bb.capacity();
    }
    
    public String dump() {
        return " AV=" + available + " R=" + readIndex + " W=" + writeIndex;
    }
}
