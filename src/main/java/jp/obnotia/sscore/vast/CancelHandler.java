/*
 * A do-nothing one-argument Kotlin function for coroutine cancellation: the bridging invoke casts
 * its argument to Throwable, ignores it and returns Unit.
 */
package jp.obnotia.sscore.vast;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

// キャンセル時には何もしないハンドラ
final class CancelHandler extends Lambda implements Function1 {
    public static final CancelHandler INSTANCE = new CancelHandler();

    public CancelHandler() { super(1); }

    @Override
    public Object invoke(Object o) {
        invoke((Throwable) o);
        return Unit.INSTANCE;
    }

    public final void invoke(Throwable it) { }
}
