package cloud.zalrefen.weather.util;

import android.content.Context;
import android.util.Log;

import cloud.zalrefen.weather.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports the app's activation to the maker's server, and opens the app's outside addresses.
 */
public class Utils {

    private static final String TAG = "ForecastWidget";

    /**
     * The maker's update and activation server.
     */
    public static final String SERVER = "http://www.zalrefen.cloud";

    private static final int TIMEOUT = 10 * 1000;

    /**
     * Makes a blocking request in the constructor; a failure is only printed.
     */
    public Utils(Context context, String type) {
        try {
            HttpURLConnection connection = openConnection(SERVER + "/active?uid="
                    + context.getString(R.string.apk_uid) + "&package=" + context.getPackageName()
                    + "&type=" + type);
            // Reading the response code is what sends the request.
            Log.v(TAG, "active------->" + connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a GET of the address. When the system property weather.server is set (e.g.
     * http://127.0.0.1:8080), the address goes to that server instead, with its path and query
     * kept.
     */
    public static HttpURLConnection openConnection(String address) throws IOException {
        String server = System.getProperty("weather.server");
        if (server != null) {
            address = server + address.substring(address.indexOf('/', address.indexOf("//") + 2));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Both connecting and each read give up after 10 seconds.
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }
}
