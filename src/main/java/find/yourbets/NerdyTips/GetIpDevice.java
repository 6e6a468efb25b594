package find.yourbets.NerdyTips;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks an IP-echo service which address this device calls from. The service's URL is the system
 * property ip.service.url, by default the public service.
 */
public class GetIpDevice extends AsyncTask<Void, Void, String> {

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // The property is read on each call, so setting it just before a call redirects that
            // call.
            URL url = new URL(System.getProperty("ip.service.url", "https://api.ipify.org"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try (InputStream in = connection.getInputStream()) {
                return MainActivity.fromStream(in);
            }
        } catch (IOException e) {
            Log.e("GetIpDevice", "Failed to get the device IP", e);
            // Any I/O failure, such as a stopped server, gives null rather than an exception.
            return null;
        }
    }
}
