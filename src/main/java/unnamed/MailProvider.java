package unnamed;

import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Security provider that MailClient installs for its SSL mail sockets: it registers the TLS
 * context and the default key and trust manager factories under the runtime's JSSE classes.
 */
public final class MailProvider extends Provider {
    public MailProvider() {
        super("MailJSSE", 1.0, "JSSE algorithms for mail over SSL");
        register("SSLContext", "TLS");
        register("KeyManagerFactory", KeyManagerFactory.getDefaultAlgorithm());
        register("TrustManagerFactory", TrustManagerFactory.getDefaultAlgorithm());
        put("Alg.Alias.SSLContext.TLSv1", "TLS");
    }

    /** Maps type.algorithm to the class that an installed provider implements it with. */
    private void register(String type, String algorithm) {
        for (Provider provider : Security.getProviders()) {
            Provider.Service service = provider.getService(type, algorithm);
            if (service != null) {
                put(type + "." + algorithm, service.getClassName());
                return;
            }
        }
    }
}
