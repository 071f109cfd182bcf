/*
 * Runs a Kotlin no-argument function on the thread of a given Looper: inline when the caller is
 * already on that looper's thread, otherwise by posting it to the given Handler. Because it is
 * itself a one-argument Kotlin function, it can serve as the poster that the main-thread timer
 * calls with each of its tasks.
 */
package jp.obnotia.sscore.timer;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

/**
 * Runs a task right away when called on the given looper's thread, otherwise posts it to the
 * given handler.
 */
final class MainThreadPoster extends Lambda implements Function1 {
    public final Looper looper;

    public final Handler handler;

    public MainThreadPoster(@NonNull Looper looper, @NonNull Handler handler) {
        super(1);
        this.looper = looper;
        this.handler = handler;
    }

    public final void invoke(@NonNull Function0 task) {
        // Loopers are compared by identity, and a thread with no looper gets null from myLooper,
        // so such a caller always posts.
        if (Looper.myLooper() == this.looper) {
            task.invoke();
        } else {
            this.handler.post(() -> runTask(task));
        }
    }

    @Override
    public Object invoke(Object task) {
        // Kotlin callers reach this bridge through Function1, and the cast fails if the argument
        // is not a Function0.
        invoke((Function0) task);
        return Unit.INSTANCE;
    }

    public static void runTask(@NonNull Function0 task) {
        task.invoke();
    }
}
