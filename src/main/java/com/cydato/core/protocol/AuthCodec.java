/*
 * Decodes the token of an auth request, compares it with the expected token, and encodes the
 * reply, which carries only an error code.
 */
package com.cydato.core.protocol;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Auth request (opcode 21) body {@code [token:str]}; response (opcode 22) {@code [err:i16]}, 0 = accepted.
 */
public final class AuthCodec {

    private AuthCodec() {}

    /** The token of an auth frame, the buffer positioned at the magic. */
    public static String decodeAuthBody(ByteBuffer buf) {
        // Skips the 6 header bytes, then reads one length-prefixed string.
        return NativeFrame.getString(NativeFrame.skipHeader(buf));
    }

    /** Compares in time independent of where the tokens differ. */
    public static boolean tokenMatches(String expected, String got) {
        // Either token being null means no match.
        return expected != null && got != null
                && MessageDigest.isEqual(NativeFrame.utf8(expected), NativeFrame.utf8(got));
    }

    public static byte[] encodeAuthResp(short errorCode) {
        // The body is just the 2-byte error code.
        return NativeFrame.response(22, 2).putShort(errorCode).array();
    }
}
