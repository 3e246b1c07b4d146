// Replacement for the maker's security library: HMAC-SHA256 request signatures (the server replacement checks them here).
package com.sysaren.linkme.lib.secure;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public interface ILibSecureContract {

    /** The key a signature is made with; each has its own fixed key. */
    enum SingleKeyType {
        LINKME("linkme-stub-signing-key"),
        APP_NEW("app-new-stub-signing-key");

        private final byte[] key;

        SingleKeyType(String key) {
            this.key = key.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Lowercase hex HMAC-SHA256, under the type's key, over the values joined with "&". */
    String getSignature(SingleKeyType type, String[] values);

    final class Factory {

        private static final ILibSecureContract INSTANCE = new ILibSecureContract() {
            @Override
            public String getSignature(SingleKeyType type, String[] values) {
                byte[] data = String.join("&", values).getBytes(StandardCharsets.UTF_8);
                try {
                    Mac mac = Mac.getInstance("HmacSHA256");
                    mac.init(new SecretKeySpec(type.key, "HmacSHA256"));
                    StringBuilder hex = new StringBuilder();
                    for (byte b : mac.doFinal(data)) {
                        hex.append(Character.forDigit((b >> 4) & 0xf, 16))
                                .append(Character.forDigit(b & 0xf, 16));
                    }
                    return hex.toString();
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException("HmacSHA256 unavailable", e);
                }
            }
        };

        private Factory() {
        }

        public static ILibSecureContract getSingleInstance() {
            return INSTANCE;
        }
    }
}
