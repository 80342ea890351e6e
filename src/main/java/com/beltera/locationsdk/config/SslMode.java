/*
 * Three SSL connection modes, each carrying a fixed integer code from getCode.
 */
package com.beltera.locationsdk.config;

public enum SslMode {
    /**
     * LocationConfig defaults to SSL_SECURED; pinning fails validation without a publicKey.
     */
    SSL_BYPASS(0), SSL_SECURED(1), SSL_PUBLIC_KEY_PINNING(2);

    private final int code;

    SslMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
