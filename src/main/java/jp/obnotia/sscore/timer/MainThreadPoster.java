package jp.obnotia.sscore.timer;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import unnamed.bh4;
import unnamed.gm3;
import unnamed.im3;
import unnamed.kq4;
import unnamed.mda;

/**
 * Runs a task right away when called on the given looper's thread, otherwise posts it to the
 * given handler.
 */
final class MainThreadPoster extends kq4 implements im3 {
    public final Looper looper;

    public final Handler handler;

    public MainThreadPoster(@NonNull Looper looper, @NonNull Handler handler) {
        super(1);
        this.looper = looper;
        this.handler = handler;
    }

    /**
     * When the task is posted, it has not run yet when this returns. Tasks posted through the same
     * handler run in posting order.
     */
    public final void invoke(@NonNull gm3 task) {
        if (bh4.b(Looper.myLooper(), this.looper)) {
            task.invoke();
        } else {
            this.handler.post(() -> runTask(task));
        }
    }

    @Override
    public Object invoke(Object task) {
        invoke((gm3) task);
        return mda.a;
    }

    public static void runTask(@NonNull gm3 task) {
        task.invoke();
    }
}
