/*
 * Runs tasks on the Android main thread through a lazily created main-looper handler.
 */
package jp.obnotia.sscore.housevast.engine;

import android.os.Handler;
import android.os.Looper;

import kotlin.Lazy;
import kotlin.LazyKt;

/** 処理を Android main looper 上で実行する main executor。 */
public final class MainLooperExecutor implements HouseVASTMainExecutor {
    public static final MainLooperExecutor INSTANCE = new MainLooperExecutor();
    public static final Lazy<Handler> handler = LazyKt.lazy(() -> new Handler(Looper.getMainLooper()));

    @Override
    public void execute(Runnable task) {
        // On the main thread the task runs at once, before execute returns. From any other thread
        // it is posted and runs later, in queue order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.getValue().post(task);
        }
    }
}
