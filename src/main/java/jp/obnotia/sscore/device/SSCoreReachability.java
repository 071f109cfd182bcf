/*
 * Maps the active network's capabilities to a coarse connection kind, through one instance created
 * when the class loads. Reachability holds the application context and asks that instance for the
 * connection. Any result other than NONE counts as reachable.
 */
package jp.obnotia.sscore.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;

import jp.obnotia.sscore.type.Optional;

/**
 * The device's network connection, from the connectivity service (ACCESS_NETWORK_STATE).
 */
public final class SSCoreReachability {
    private static final SSCoreReachability INSTANCE = new SSCoreReachability();

    public enum Connection { WIFI, CELLULAR, OTHER, NONE }

    /** Whether a request can reach the network now. */
    public interface Reachable {
        boolean isReachable();
    }

    /** Reachable while the active network has a connection. */
    public static final class Reachability implements Reachable {
        private final Context context;

        public Reachability(@NonNull Context context) {
            // Holding the application context instead of the given one keeps an activity context
            // from being retained by this object.
            this.context = context.getApplicationContext();
        }

        @Override
        public boolean isReachable() {
            return INSTANCE.getConnection(Optional.of(context)) != Connection.NONE;
        }
    }

    @NonNull
    public static SSCoreReachability getInstance() {
        return INSTANCE;
    }

    /** The active network's transport; NONE without a context or a network. */
    @NonNull
    public Connection getConnection(@NonNull Optional<Context> context) {
        // With no context there is no service to ask, so the result is NONE instead of an
        // exception.
        if (context.isEmpty()) {
            return Connection.NONE;
        }
        ConnectivityManager manager = (ConnectivityManager) context.forced().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork returns null when there is no active network. getNetworkCapabilities
        // then returns null, and that case, like a missing service, maps to NONE.
        NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null) {
            return Connection.NONE;
        }
        // The transports are checked in order, so a network with both Wi-Fi and cellular reports
        // WIFI. A network with neither, such as Ethernet, falls through to OTHER.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return Connection.WIFI;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return Connection.CELLULAR;
        }
        return Connection.OTHER;
    }
}
