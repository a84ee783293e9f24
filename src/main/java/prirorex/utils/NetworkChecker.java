/*
 * Reports whether any network known to ConnectivityManager is in the CONNECTED state, using the
 * Context given at construction.
 */
package prirorex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {

    private final Context context;

    // Checks the network connection
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Returns at the first CONNECTED entry. With no manager or no entries the result is
            // false.
            for (NetworkInfo networkInfo : cm.getAllNetworkInfo()) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }


    public boolean isConnected() {
        return isNetworkConnected();
    }

    //Constructor
    public NetworkChecker(Context context) {
        this.context = context;
    }

}
