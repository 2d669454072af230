/*
 * Host name verifier whose check always passes, whatever host name or TLS session it is given.
 */
package com.veltalix.automator.util.network;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class AcceptAllHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
