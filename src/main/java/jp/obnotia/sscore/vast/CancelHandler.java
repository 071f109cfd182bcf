package jp.obnotia.sscore.vast;

import unnamed.im3;
import unnamed.kq4;
import unnamed.mda;

// キャンセル時には何もしないハンドラ
final class CancelHandler extends kq4 implements im3 {
    public static final CancelHandler INSTANCE = new CancelHandler();

    public CancelHandler() { super(1); }

    @Override
    public Object invoke(Object o) {
        // The argument must be a Throwable or null, or the cast throws ClassCastException.
        invoke((Throwable) o);
        return mda.a;
    }

    public final void invoke(Throwable it) { }
}
