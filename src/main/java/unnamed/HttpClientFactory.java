package unnamed;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

public class HttpClientFactory {

	 public static CloseableHttpClient createClient(String url, Credentials option, int timeOut)
     {
             CloseableHttpClient client = null;
             RequestConfig option2 = null;
             option2 = RequestConfig.custom().setConnectTimeout(timeOut).setConnectionRequestTimeout(timeOut).setSocketTimeout(timeOut).build();
            
             CredentialsProvider creds = new BasicCredentialsProvider();
            
             
             
             if(option != null)
                     creds.setCredentials(new AuthScope(AuthScope.ANY_HOST,-1), option);

           
             if(url.startsWith("https"))
             {
                     try
                     {
                             SSLContextBuilder sslBuilder = new SSLContextBuilder();
                             sslBuilder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
                             SSLConnectionSocketFactory socketCallback = new SSLConnectionSocketFactory(sslBuilder.build(), NoopHostnameVerifier.INSTANCE);
                             client = HttpClients.custom().setDefaultRequestConfig(option2).setDefaultCredentialsProvider(creds).setSSLSocketFactory(socketCallback).build();
                     }
                     catch(Exception e)
                     {

                     }
             }
             else
             {
                     client = HttpClients.custom().setDefaultRequestConfig(option2).setDefaultCredentialsProvider(creds).build();
             }
            
             return client;
     }

}
