/*
 * Answers whether any network is active and connected, through a Context kept in a static field.
 */
package did.chicapps.shakira;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static, so the service's callers need no Context of their own: AudioCacheService's onCreate
 * hands it one.
 */
public class ConnectivityCheck
{
    private static Context context;

    static void setContext(
        Context context)
    {
        // The application Context is kept, so the static field does not hold on to the service
        // that passed it in.
        ConnectivityCheck.context = context.getApplicationContext();
    }

    /**
     * False until a Context is set, and whenever no network is active and connected.
     */
    public static boolean isConnected()
    {
        if (null == context)
        {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == manager)
        {
            return false;
        }
        NetworkInfo network = manager.getActiveNetworkInfo();
        return null != network && network.isConnected();
    }
}
