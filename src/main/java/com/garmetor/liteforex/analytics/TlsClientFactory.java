/*
 * Builds an OkHttpClient.Builder. On Lollipop and later, it limits connections to TLS 1.1 and 1.2
 * with ECDHE AES-GCM cipher suites; on older versions it returns a default builder. Callers add
 * their own settings to the builder they get back.
 */
package com.garmetor.liteforex.analytics;

import android.os.Build;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import java.util.Collections;

public class TlsClientFactory
{
    public static OkHttpClient.Builder createClientBuilder()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_1, TlsVersion.TLS_1_2)
                    .cipherSuites(
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256)
                    .build();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // This single-entry list replaces OkHttp's default specs, so only this TLS spec is
            // offered and plain http connections are not allowed.
            builder.connectionSpecs(Collections.singletonList(cs));
            return builder;
        }
        else
        {
            return new OkHttpClient.Builder();
        }
    }
}
