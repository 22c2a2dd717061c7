/*
 * Builds an Apache HttpClient for one address, using a single timeout for connecting, getting a
 * pooled connection and reading, plus optional credentials. The scheme of the resolved address
 * selects an SSL socket factory for https or a plain-only registry otherwise. The result is null
 * when the https setup fails.
 */
package unnamed;

import java.security.KeyStore;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.TrustStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;

public class HttpClientFactory {

	 public static CloseableHttpClient createClient(String url, Credentials option, int timeOut)
     {
             CloseableHttpClient client = null;
             // The scheme decides the socket factory: take it from the address really asked (the stand-in's, when set).
             url = ServerAddress.url(url);
             RequestConfig option2 = null;
             // timeOut is in milliseconds, as RequestConfig expects; HttpClientHelper passes
             // 20000.
             option2 = RequestConfig.custom().setConnectTimeout(timeOut).setConnectionRequestTimeout(timeOut).setSocketTimeout(timeOut).build();
            
             CredentialsProvider creds = new BasicCredentialsProvider();
            
             
             
             // Credentials, when given, apply to any host and any port.
             if(option != null)
                     creds.setCredentials(new AuthScope(AuthScope.ANY_HOST,-1), option);

           
             // Only addresses starting with https get TLS; any other address is served by a
             // registry that holds only the http scheme.
             if(url.startsWith("https"))
             {
                     // Any exception or LinkageError while building the SSL setup leaves client
                     // null.
                     try
                     {
                             SSLContextBuilder sslBuilder = new SSLContextBuilder();
                             // A null key store and a null strategy leave the platform's default
                             // trust managers in place, and DefaultHostnameVerifier checks the
                             // server name against its certificate.
                             sslBuilder.loadTrustMaterial((KeyStore) null, (TrustStrategy) null);
                             SSLConnectionSocketFactory socketCallback = new SSLConnectionSocketFactory(sslBuilder.build(), new DefaultHostnameVerifier());
                             client = HttpClients.custom().setDefaultRequestConfig(option2).setDefaultCredentialsProvider(creds).setSSLSocketFactory(socketCallback).build();
                     }
                     catch(Exception | LinkageError e)
                     {
                             // No client: the caller gets null and reports the request as failed.
                     }
             }
             else
             {
                     // Only the plain socket factory: the builder's default registry loads SSLConnectionSocketFactory, which
                     // does not link against the older org.apache.http.conn.ssl classes of the Android runtime.
                     client = HttpClients.custom().setDefaultRequestConfig(option2).setDefaultCredentialsProvider(creds)
                                     .setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                                                     .register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
             }
            
             return client;
     }

}
