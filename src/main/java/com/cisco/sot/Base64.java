package com.cisco.sot;

import java.nio.ByteBuffer;

/**
 * Base64 (standard alphabet, padded, no line breaks) from a buffer's position to its limit,
 * appended at the destination's position.
 */
public class Base64 {

    public static void encode(ByteBuffer src, ByteBuffer dst) {
        dst.put(java.util.Base64.getEncoder().encode(src));
    }

    public static void decode(ByteBuffer src, ByteBuffer dst) {
        dst.put(java.util.Base64.getDecoder().decode(src));
    }
}
