/*
 * Reports whether the device has an active network and whether it is Wi-Fi or some other kind.
 * Each call asks the system connectivity service again, so nothing is cached and a network change
 * shows up on the next call. The context is kept only to look up that service.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReachability {

    private Context context;

    public NetworkReachability(Context context) {
        this.context = context;
    }

    public void refresh() {

    }

    public ReachabilityStatus getReachability() {
        ReachabilityStatus status = ReachabilityStatus.NotReachable;

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // With no active network the result stays NotReachable. Only TYPE_WIFI yields
        // ReachableViaWiFi; each mobile type and every other type, such as Ethernet, ends up as
        // ReachableViaWWAN.
        if (networkInfo != null) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE_MMS:
                    status = ReachabilityStatus.ReachableViaWWAN;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    status = ReachabilityStatus.ReachableViaWWAN;
                    break;
                case ConnectivityManager.TYPE_MOBILE_DUN:
                    status = ReachabilityStatus.ReachableViaWWAN;
                    break;
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    status = ReachabilityStatus.ReachableViaWWAN;
                    break;
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    status = ReachabilityStatus.ReachableViaWWAN;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    status = ReachabilityStatus.ReachableViaWiFi;
                    break;
                default:
                    status = ReachabilityStatus.ReachableViaWWAN;
                    break;
            }
        }

        return status;
    }

    /**
     * Three states, each carrying a fixed int code (0, 1, 2) set by its constructor.
     */
    public enum ReachabilityStatus {

        NotReachable(0),
        ReachableViaWiFi(1),
        ReachableViaWWAN(2);

        private int value;
        private ReachabilityStatus(int value) {
            this.value = value;
        }

    }
}
