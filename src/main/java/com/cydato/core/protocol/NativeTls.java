/*
 * Builds the server-side TLS context for the native protocol from a keystore file.
 */
package com.cydato.core.protocol;

import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** TLS for the native protocol server. */
public final class NativeTls {

    private NativeTls() {}

    /** A server context presenting the key in the keystore (any type the JDK detects, e.g. PKCS12 or JKS) at the path. */
    public static SSLContext serverContext(String path, String password) {
        // A null password opens the keystore with an empty one.
        char[] pass = password != null ? password.toCharArray() : new char[0];
        try {
            KeyStore store = KeyStore.getInstance(new File(path), pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pass);
            SSLContext context = SSLContext.getInstance("TLS");
            // Null trust managers and random source make the JDK use its defaults; the context
            // presents the keystore's key.
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            // Any load failure becomes one unchecked exception naming the path.
            throw new IllegalStateException("cannot load native TLS keystore " + path + ": " + e.getMessage(), e);
        }
    }
}
