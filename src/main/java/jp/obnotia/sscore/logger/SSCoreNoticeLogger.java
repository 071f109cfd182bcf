package jp.obnotia.sscore.logger;

import android.util.Log;

/**
 * 外部に通知する情報を出力するロガーを定義します。
 */
public final class SSCoreNoticeLogger {

    /**
     * While this is null, notices are dropped.
     */
    public static Logger logger;

    /**
     * [Summary]
     * ユーザに通知する情報を出力します。
     *
     * @param message ログメッセージ
     */
    public static void notice(final Object message) {
        notice(message, null);
    }

    /**
     * [Summary]
     * ユーザに通知する情報を出力します。
     *
     * @param message ログメッセージ
     * @param exception 例外情報
     */
    public static void notice(final Object message, final Throwable exception) {
        // The field is read once into a local, so a concurrent setLogger(null) between the check
        // and the call cannot cause a null dereference.
        final Logger logger = SSCoreNoticeLogger.logger;
        if (logger != null) {
            logger.notice(message, exception);
        }
    }

    /**
     * [Summary]
     * ユーザ通知ロガーを変更します。
     *
     * [Description]
     * スレッドセーフにロガーを変更します。
     *
     * @param logger 変更するロガー
     */
    public synchronized static void setLogger(final Logger logger) {
        // Passing null turns notices off.
        SSCoreNoticeLogger.logger = logger;
    }

    /**
     * [Summary]
     * 外部に通知するログを出力するロガーを表します。
     */
    public interface Logger {
        /**
         * [Summary]
         * ユーザに通知する情報を出力します。
         *
         * @param message ログメッセージ
         * @param exception 例外情報
         */
        void notice(Object message, Throwable exception);
    }

    /**
     * [Summary]
     * Androidのコンソール用の外部ロガーです。
     */
    public static final class AndroidLogger implements SSCoreNoticeLogger.Logger {

        public final String tag;

        public AndroidLogger(final String tag) {
            this.tag = tag;
        }

        /**
         * [Summary]
         * ユーザに通知する情報を出力します。
         *
         * @param message ログメッセージ
         * @param exception 例外情報
         */
        @Override
        public void notice(Object message, Throwable exception) {
            // The message is framed by asterisk lines. A null message leaves an empty middle line.
            final String formatted = "**********************************\n" +
                    (message == null ? "" : message.toString()) +
                    "\n**********************************";
            // Always logged at WARN level, with or without an exception.
            if (exception != null) {
                Log.w(this.tag, formatted, exception);
            } else {
                Log.w(this.tag, formatted);
            }
        }
    }
}
