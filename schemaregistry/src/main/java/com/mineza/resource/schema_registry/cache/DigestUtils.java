/*
 * Turns bytes into the lower-case hex of their MD5 through static methods only, since Lombok makes
 * the constructor private.
 */
package com.mineza.resource.schema_registry.cache;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DigestUtils {

    /**
     * Lower-case hex of the MD5 of the bytes, e.g. "" gives "d41d8cd98f00b204e9800998ecf8427e".
     */
    public static String md5Digest(byte[] bytes) {
        try {
            // HexFormat.of() uses no separators, so the 16-byte digest always gives 32 characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform ships MD5.
            throw new IllegalStateException(e);
        }
    }
}
