package unnamed;

/**
 * One static client shared by all callers. postRequest sets its user agent again before every
 * send.
 */
public class SharedHttpClient {

    private static final String logTag = AddressChecker.class.getSimpleName();
    private static aft syncClient = new aft(false, 80, 443);


    public static aft getClient(){
        return syncClient;
    }

    public static void postRequest(String url,  aff listener){
        syncClient.a(ObbenoUtils.getUserAgent());
        syncClient.a(url, listener);
    }


}
