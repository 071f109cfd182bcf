/*
 * A Runnable that picks one of two provider callbacks by its one-byte id and casts the stored
 * provider and listener to the types that id expects. The code that posts it must pair the id with
 * matching objects. A wrong pair or an unknown id fails only when the task runs.
 */
package jp.obnotia.sscore.device;

/**
 * The task that each device provider posts to the main looper: id 21 runs
 * SSCoreAppInfoProvider.deliverAppInfo(listener), id 22 SSCoreDeviceProvider.deliverDevice(listener).
 */
public final class MainThreadDelivery implements Runnable {
    private final Object provider;
    private final Object listener;
    private final byte id;

    public MainThreadDelivery(Object provider, Object listener, byte id) {
        this.provider = provider;
        this.listener = listener;
        this.id = id;
    }

    @Override
    public void run() {
        // A mismatched provider or listener fails here with ClassCastException, on the thread that
        // runs the task, not at construction.
        switch (id) {
            case 21:
                ((SSCoreAppInfoProvider) provider).deliverAppInfo((SSCoreAppInfoProvidable.OnAppInfoProvidedListener) listener);
                return;
            case 22:
                ((SSCoreDeviceProvider) provider).deliverDevice((SSCoreDeviceProvidable.OnDeviceProvidedListener) listener);
                return;
            default:
                throw new IllegalStateException("MainThreadDelivery id " + id);
        }
    }
}
