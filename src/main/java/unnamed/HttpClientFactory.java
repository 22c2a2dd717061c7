package unnamed;

public class HttpClientFactory {

	 public static lj createClient(String url, fi option, int timeOut)
     {
             lj client = null;
             gd option2 = null;
             option2 = gd.q().c(timeOut).b(timeOut).d(timeOut).a();
            
             fv creds = new li();
            
             
             
             if(option != null)
                     creds.a(new fc(fc.a,-1), option);

           
             if(url.startsWith("https"))
             {
                     try
                     {
                             it sslBuilder = new it();
                             sslBuilder.a(null, new ix());
                             is socketCallback = new is(sslBuilder.a(), is.a);
                             client = lp.a().a(option2).a(creds).a(socketCallback).b();
                     }
                     catch(Exception e)
                     {

                     }
             }
             else
             {
                     client = lp.a().a(option2).a(creds).b();
             }
            
             return client;
     }

}
