// Replacement for the host's Base64 helper (host plug-in API, not served by any registry).
package com.intel.dcm.infrastructure.security;

import java.util.Base64;

/**
 * Base64 encoding, handed on to java.util.Base64.
 */
public final class Base64Utils {

    private Base64Utils() {
    }

    public static String base64Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
