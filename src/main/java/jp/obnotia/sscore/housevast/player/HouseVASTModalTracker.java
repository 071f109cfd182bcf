/*
 * Keeps a list of open modals and calls onModalEnded once for each one that ends, through end, a
 * pause followed by a resume, or a grace timer. Entries from beginViewNavigation end on their own
 * after graceDelayMillis unless a pause came first, in which case the next onResumed ends them.
 * Entries from begin end only through end or a pause followed by a resume. Entries from beginOwn
 * ignore onResumed and end only through end. clear drops every entry without calling onModalEnded.
 */
package jp.obnotia.sscore.housevast.player;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * 開いているモーダルを追跡し、終了時に onModalEnded へ通知します。
 */
public final class HouseVASTModalTracker {
    public static final class Entry {
        public final HouseVASTModalKind kind;
        public final boolean own;
        /**
         * The posted timer for beginViewNavigation entries, null for the others; it is kept so it
         * can be cancelled when the entry ends another way.
         */
        public Runnable graceCheck;
        /**
         * Set by onPaused for every open entry and never reset afterwards.
         */
        public boolean pausedSinceBegin;

        public Entry(HouseVASTModalKind kind, boolean own) {
            this.kind = kind;
            this.own = own;
        }

        public final HouseVASTModalKind getKind() {
            return this.kind;
        }

        public final boolean isOwn() {
            return this.own;
        }

        public final Runnable getGraceCheck() {
            return this.graceCheck;
        }

        public final void setGraceCheck(Runnable runnable) {
            this.graceCheck = runnable;
        }

        public final boolean getPausedSinceBegin() {
            return this.pausedSinceBegin;
        }

        public final void setPausedSinceBegin(boolean paused) {
            this.pausedSinceBegin = paused;
        }
    }

    public final Handler handler;
    public final long graceDelayMillis;
    public final Function1<? super HouseVASTModalKind, Unit> onModalEnded;
    public final ArrayList<Entry> entries;

    public HouseVASTModalTracker(
      Handler handler,
      long graceDelayMillis,
      Function1<? super HouseVASTModalKind, Unit> onModalEnded
    ) {
        this.handler = handler;
        this.graceDelayMillis = graceDelayMillis;
        this.onModalEnded = onModalEnded;
        this.entries = new ArrayList<>();
    }

    /**
     * エントリを追加し、猶予時間後に一時停止がなければ終了させます。
     */
    public final void beginViewNavigation(HouseVASTModalKind kind) {
        Entry entry = new Entry(kind, false);
        this.entries.add(entry);
        // Example: with a 500 ms delay and no pause, the check at 500 ms removes the entry and
        // reports its kind; if onPaused came at 200 ms, the check does nothing and the next
        // onResumed ends the entry.
        Runnable graceCheck = () -> endIfGraceExpired(this, entry);
        entry.setGraceCheck(graceCheck);
        this.handler.postDelayed(graceCheck, this.graceDelayMillis);
    }

    /**
     * onResumed では終了しないエントリを追加します。
     */
    public final void beginOwn(HouseVASTModalKind kind) {
        this.entries.add(new Entry(kind, true));
    }

    public final void begin(HouseVASTModalKind kind) {
        this.entries.add(new Entry(kind, false));
    }

    public final void end(HouseVASTModalKind kind) {
        Entry entry = null;
        // Only the oldest entry of that kind ends, so duplicates need one call each; with no match
        // nothing happens.
        for (Entry candidate : this.entries) {
            if (candidate.getKind() == kind) {
                entry = candidate;
                break;
            }
        }
        Entry result = entry;

        if (result != null) {
            // Because the entry is removed before the timer is cancelled and the callback runs,
            // onModalEnded fires at most once per entry.
            if (this.entries.remove(result)) {
                Runnable check = result.getGraceCheck();
                if (check != null) {
                    this.handler.removeCallbacks(check);
                }
                this.onModalEnded.invoke(result.getKind());
            }
        }
    }

    public final void onPaused() {
        for (Entry entry : this.entries) {
            entry.setPausedSinceBegin(true);
        }
    }

    public final void onResumed() {
        // Entries to end are gathered first and removed afterwards, since removing during
        // iteration would break the iterator; an entry already removed by an earlier callback in
        // this pass fails the remove check and is skipped.
        Iterator<Entry> iterator = this.entries.iterator();
        ArrayList<Entry> ended = new ArrayList();

        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            if (entry.isOwn()) {
                continue;
            }
            if (!entry.getPausedSinceBegin()) {
                continue;
            }
            ended.add(entry);
        }

        for (Entry next : ended) {
            if (this.entries.remove(next)) {
                Runnable check = next.getGraceCheck();
                if (check != null) {
                    this.handler.removeCallbacks(check);
                }
                this.onModalEnded.invoke(next.getKind());
            }
        }

    }

    public final void clear() {
        for (Entry entry : this.entries) {
            Runnable graceCheck = entry.getGraceCheck();
            if (graceCheck != null) {
                this.handler.removeCallbacks(graceCheck);
            }
        }
        // Pending timers are cancelled first so none runs for a cleared entry; onModalEnded is not
        // called.
        this.entries.clear();
    }

    public final int getPendingCount() {
        return this.entries.size();
    }

    public static final void endIfGraceExpired(HouseVASTModalTracker tracker, Entry entry) {
        // The contains check makes a late timer harmless once its entry has ended through end,
        // onResumed or clear.
        if (tracker.entries.contains(entry)) {
            // 一時停止を挟んだエントリはここでは終了させない。
            if (!entry.getPausedSinceBegin()) {
                if (tracker.entries.remove(entry)) {
                    Runnable graceCheck = entry.getGraceCheck();
                    if (graceCheck != null) {
                        tracker.handler.removeCallbacks(graceCheck);
                    }
                    tracker.onModalEnded.invoke(entry.getKind());
                }
            }
        }
    }
}
