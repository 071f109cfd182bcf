package jp.obnotia.sscore.device;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import jp.obnotia.sscore.type.Result;

public abstract class SSCoreDeviceProvidable {
    /**
     * Bridges the listener form to a Future by handing future::complete as the listener. The future is
     * returned at once, before the subclass has necessarily produced a result.
     */
    public Future<Result<SSCoreDevice, DeviceException>> provideDevice() {
        CompletableFuture<Result<SSCoreDevice, DeviceException>> future = new CompletableFuture<>();
        this.provideDevice(future::complete);
        return future;
    }

    /**
     * Implementations report a success or a DeviceException through the listener rather than by
     * throwing.
     */
    public abstract void provideDevice(OnDeviceProvidedListener listener);

    public static interface OnDeviceProvidedListener {
        void onDeviceProvided(Result<SSCoreDevice, DeviceException> result);
    }

    public static final class DeviceException extends Exception {
        public DeviceException(String message) {
            super(message);
        }
    }
}
