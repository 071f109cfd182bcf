/*
 * Routes log calls through a level filter to a replaceable listener, which by default writes to
 * Android Logcat. Each public level method checks isDevelopment and isSuppressed, then finds the
 * calling frame on the stack with callerInfo. It builds a one-line text with formatMessage and a
 * string-map record with buildRecord, and hands both to listener.onLog. The overloads that take a
 * context go through logWithContext, which first sanitizes each context value with its privacy
 * setting and joins them into one text. A message that is an SSCoreLog is rendered by its
 * sanitized text in both the line and the record.
 */
package jp.obnotia.sscore.logger;

import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 使用可能なロガーを定義します。
 */
public final class SSCoreLogger {

    /**
     * [Summary]
     * 一般的なログのロガーを定義します。
     *
     * [Description]
     * 既定のログレベルは {@link LogLevel#OFF} です。
     */
    public static final SSCoreLogger DEFAULT = new SSCoreLogger("SSCore", false);

    /**
     * [Summary]
     * 開発向けのロガーを定義します。
     *
     * [Description]
     * このロガーは isDevelopment が true のため、ログを出力しません。
     */
    public static final SSCoreLogger DEVELOPMENT = new SSCoreLogger("SSCore-Dev", true);

    /**
     * [Summary]
     * ログの出力先となる外部リスナーを定義します。
     *
     * [Description]
     * 既定では Android Logcat に出力します。
     */
    public OnLogListener listener = SSCoreLogger::printToLogcat;

    /**
     * [Summary]
     * ログの出力先となる外部リスナーです。
     */
    public interface OnLogListener {

        /**
         * [Summary]
         * ログの出力先となる外部リスナーです。
         *
         * @param level ログレベル
         * @param tag ロガーのタグ
         * @param message ログメッセージ
         * @param exception 例外
         * @param logData ログデータ
         */
        void onLog(final LogLevel level, final String tag, final String message, final Throwable exception, final Map<String, String> logData);
    }

    /**
     * [Summary]
     * 出力するログの程度を定義します。
     *
     * [Description]
     * 設定されたレベル未満のログは出力しません。<br/>
     * <table>
     * <tr><td>デバッグ情報</td><td>{@link LogLevel#DEBUG}</td></tr>
     * <tr><td>補足情報</td><td>{@link LogLevel#INFO}</td></tr>
     * <tr><td>注意</td><td>{@link LogLevel#WARN}</td></tr>
     * <tr><td>エラー</td><td>{@link LogLevel#ERROR}</td></tr>
     * </table>
     */
    public enum LogLevel {
        /**
         * Declaration order sets the ordinals that isSuppressed compares, from DEBUG 0 up to OFF
         * 4, so adding or reordering constants changes which levels pass.
         */
        DEBUG, INFO, WARN, ERROR, OFF
    }

    public final String tag;

    /**
     * When true, every level method returns without logging, whatever level is set.
     */
    public final boolean isDevelopment;

    /**
     * Threshold read by isSuppressed; the constructor starts it at OFF, so nothing is logged until
     * it is lowered.
     */
    public LogLevel level;

    /**
     * Loggers built with this constructor have isDevelopment false, so they log once their level
     * is lowered.
     */
    public SSCoreLogger(final String tag) {
        this(tag, false);
    }

    public SSCoreLogger(final String tag, final boolean isDevelopment) {
        this.level = LogLevel.OFF;
        this.tag = tag;
        this.isDevelopment = isDevelopment;
    }

    /**
     * 指定されたログレベルの抑制有無を評価します。
     * 
     * @return 抑制時、true.
     */
    public final boolean isSuppressed(final LogLevel level) {
        // A level is suppressed when it sorts below the threshold. With the threshold at WARN (2),
        // DEBUG (0) and INFO (1) are suppressed while WARN and ERROR (3) pass; at OFF (4) all four
        // logging levels are suppressed.
        return level.ordinal() < this.level.ordinal();
    }

    /**
     * [Summary]
     * {@link LogLevel#DEBUG} のログを出力します。
     *
     * [Description]
     * 開発向けの更詳細なログを出力します。
     *
     * @param message ログメッセージ
     */
    public void debug(final Object message) {
        // The caller map is built once and shared by the formatted line and the record, so both
        // name the same frame.
        if (!isDevelopment && !isSuppressed(LogLevel.DEBUG)) {
            final HashMap<String, String> caller = callerInfo();
            final String formatted = formatMessage(message, caller, null);
            final Map<String, String> logData = buildRecord(LogLevel.DEBUG, message, null, caller, null);
            // The listener field is read at call time, so assigning a new listener redirects every
            // later log call.
            listener.onLog(LogLevel.DEBUG, tag, formatted, null, logData);
        }
    }

    /**
     * [Summary]
     * {@link LogLevel#DEBUG} のログを出力します。
     *
     * [Description]
     * 開発向けの更詳細なログを出力します。
     *
     * @param message ログメッセージ
     * @param exception 例外情報
     */
    public void debug(final Object message, final Throwable exception) {
        // The exception goes to the listener as an object and into the record as its toString
        // text.
        if (!isDevelopment && !isSuppressed(LogLevel.DEBUG)) {
            final HashMap<String, String> caller = callerInfo();
            final String formatted = formatMessage(message, caller, null);
            final Map<String, String> logData = buildRecord(LogLevel.DEBUG, message, exception, caller, null);
            listener.onLog(LogLevel.DEBUG, tag, formatted, exception, logData);
        }
    }

    /**
     * [Summary]
     * {@link LogLevel#ERROR} のログを出力します。
     *
     * [Description]
     * 実行時のエラーに起因するログを出力します。
     *
     * @param message ログメッセージ
     */
    public void error(final Object message) {
        if (!isDevelopment && !isSuppressed(LogLevel.ERROR)) {
            final HashMap<String, String> caller = callerInfo();
            final String formatted = formatMessage(message, caller, null);
            final Map<String, String> logData = buildRecord(LogLevel.ERROR, message, null, caller, null);
            listener.onLog(LogLevel.ERROR, tag, formatted, null, logData);
        }
    }

    /**
     * [Summary]
     * {@link LogLevel#ERROR} のログを出力します。
     *
     * [Description]
     * 実行時のエラーに起因するログを出力します。
     *
     * @param message ログメッセージ
     * @param exception 例外情報
     */
    public void error(final Object message, final Throwable exception) {
        if (!isDevelopment && !isSuppressed(LogLevel.ERROR)) {
            final HashMap<String, String> caller = callerInfo();
            final String formatted = formatMessage(message, caller, null);
            final Map<String, String> logData = buildRecord(LogLevel.ERROR, message, exception, caller, null);
            listener.onLog(LogLevel.ERROR, tag, formatted, exception, logData);
        }
    }

    /**
     * [Summary]
     * {@link LogLevel#INFO} のログを出力します。
     *
     * [Description]
     * 理想的ではないが、実行上の問題は無い状態をしめすログを出力します。
     *
     * @param message ログメッセージ
     */
    public void info(final Object message) {
        if (!isDevelopment && !isSuppressed(LogLevel.INFO)) {
            final HashMap<String, String> caller = callerInfo();
            final String formatted = formatMessage(message, caller, null);
            final Map<String, String> logData = buildRecord(LogLevel.INFO, message, null, caller, null);
            listener.onLog(LogLevel.INFO, tag, formatted, null, logData);
        }
    }

    /**
     * [Summary]
     * {@link LogLevel#INFO} のログを出力します。
     *
     * [Description]
     * 理想的ではないが、実行上の問題は無い状態をしめすログを出力します。
     *
     * @param message ログメッセージ
     * @param exception 例外情報
     */
    public void info(final Object message, final Throwable exception) {
        if (!isDevelopment && !isSuppressed(LogLevel.INFO)) {
            final HashMap<String, String> caller = callerInfo();
            final String formatted = formatMessage(message, caller, null);
            final Map<String, String> logData = buildRecord(LogLevel.INFO, message, exception, caller, null);
            listener.onLog(LogLevel.INFO, tag, formatted, exception, logData);
        }
    }

    /**
     * [Summary]
     * {@link LogLevel#WARN} のログを出力します。
     *
     * [Description]
     * 実行の問題ではないが、理想的ではない状態をしめすログを出力します。
     *
     * @param message ログメッセージ
     */
    public void warn(final Object message) {
        if (!isDevelopment && !isSuppressed(LogLevel.WARN)) {
            final HashMap<String, String> caller = callerInfo();
            final String formatted = formatMessage(message, caller, null);
            final Map<String, String> logData = buildRecord(LogLevel.WARN, message, null, caller, null);
            listener.onLog(LogLevel.WARN, tag, formatted, null, logData);
        }
    }

    /**
     * [Summary]
     * {@link LogLevel#WARN} のログを出力します。
     *
     * [Description]
     * 実行の問題ではないが、理想的ではない状態をしめすログを出力します。
     *
     * @param message ログメッセージ
     * @param exception 例外情報
     */
    public void warn(final Object message, final Throwable exception) {
        if (!isDevelopment && !isSuppressed(LogLevel.WARN)) {
            final HashMap<String, String> caller = callerInfo();
            final String formatted = formatMessage(message, caller, null);
            final Map<String, String> logData = buildRecord(LogLevel.WARN, message, exception, caller, null);
            listener.onLog(LogLevel.WARN, tag, formatted, exception, logData);
        }
    }

    /**
     * [Summary]
     * {@link LogLevel#DEBUG} のログをコンテキスト付きで出力します。
     *
     * [Description]
     * 開発向けの更詳細なログを、文脈情報とともに出力します。
     *
     * @param message ログメッセージ
     * @param context 文脈情報
     */
    public void debug(final Object message, final Map<String, SSCoreLogContextValue> context) {
        if (!isDevelopment && !isSuppressed(LogLevel.DEBUG)) {
            // callerInfo runs inside a logger frame, so its stack walk passes over the logger
            // frames and names the code that called this method.
            logWithContext(LogLevel.DEBUG, message, null, callerInfo(), context);
        }
    }

    /**
     * [Summary]
     * {@link LogLevel#INFO} のログをコンテキスト付きで出力します。
     *
     * [Description]
     * 理想的ではないが、実行上の問題は無い状態をしめすログを、文脈情報とともに出力します。
     *
     * @param message ログメッセージ
     * @param context 文脈情報
     */
    public void info(final Object message, final Map<String, SSCoreLogContextValue> context) {
        if (!isDevelopment && !isSuppressed(LogLevel.INFO)) {
            logWithContext(LogLevel.INFO, message, null, callerInfo(), context);
        }
    }

    /**
     * [Summary]
     * {@link LogLevel#WARN} のログをコンテキスト付きで出力します。
     *
     * [Description]
     * 実行の問題ではないが、理想的ではない状態をしめすログを、文脈情報とともに出力します。
     *
     * @param message ログメッセージ
     * @param context 文脈情報
     */
    public void warn(final Object message, final Map<String, SSCoreLogContextValue> context) {
        if (!isDevelopment && !isSuppressed(LogLevel.WARN)) {
            logWithContext(LogLevel.WARN, message, null, callerInfo(), context);
        }
    }

    /**
     * [Summary]
     * {@link LogLevel#ERROR} のログをコンテキスト付きで出力します。
     *
     * [Description]
     * 実行時のエラーに起因するログを、文脈情報とともに出力します。
     *
     * @param message ログメッセージ
     * @param context 文脈情報
     */
    public void error(final Object message, final Map<String, SSCoreLogContextValue> context) {
        if (!isDevelopment && !isSuppressed(LogLevel.ERROR)) {
            logWithContext(LogLevel.ERROR, message, null, callerInfo(), context);
        }
    }

    /**
     * [Summary]
     * {@link LogLevel#ERROR} のログをコンテキスト付きで出力します。
     *
     * [Description]
     * 実行時のエラーに起因するログを、例外情報および文脈情報とともに出力します。
     *
     * @param message ログメッセージ
     * @param exception 例外情報
     * @param context 文脈情報
     */
    public void error(final Object message, final Throwable exception, final Map<String, SSCoreLogContextValue> context) {
        if (!isDevelopment && !isSuppressed(LogLevel.ERROR)) {
            // The exception of this overload reaches both the listener and the record through
            // logWithContext.
            logWithContext(LogLevel.ERROR, message, exception, callerInfo(), context);
        }
    }

    /**
     * コンテキスト付きログを出力します。
     */
    public final void logWithContext(final LogLevel level, final Object message, final Throwable exception, final HashMap<String, String> caller, final Map<String, SSCoreLogContextValue> context) {
        // A LinkedHashMap keeps the entries in the iteration order of the given map, so the joined
        // text lists them in that order.
        final Map<String, String> resolved = new LinkedHashMap<>();
        for (final Map.Entry<String, SSCoreLogContextValue> entry : context.entrySet()) {
            final SSCoreLogContextValue ctxValue = entry.getValue();
            // Each value is passed through SSCoreLogPrivacy.sanitize with its own privacy setting,
            // so only the sanitized form reaches the text.
            resolved.put(entry.getKey(), SSCoreLogPrivacy.sanitize(ctxValue.getValue(), ctxValue.getPrivacy()));
        }
        final String contextString;
        // An empty context gives null, so formatMessage adds no extra line and buildRecord adds no
        // context key.
        if (resolved.isEmpty()) {
            contextString = null;
        } else {
            final StringBuilder sb = new StringBuilder();
            for (final Map.Entry<String, String> ctx : resolved.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                // Entries are written as key=value and joined by a comma and a space; for example,
                // a→1 and b→2 give "a=1, b=2".
                sb.append(ctx.getKey()).append('=').append(ctx.getValue());
            }
            contextString = sb.toString();
        }
        final String formatted = formatMessage(message, caller, contextString);
        final Map<String, String> logData = buildRecord(level, message, exception, caller, contextString);
        // The formatted line already holds the context text, and the record gets the same text
        // again under the context key.
        listener.onLog(level, tag, formatted, exception, logData);
    }

    /**
     * Frames are treated as logger frames when their class is this class or any class whose name
     * starts with SSCoreLogger$, which covers nested classes.
     */
    public static final String loggerClassName = SSCoreLogger.class.getName();
    public static final String loggerClassPrefix = loggerClassName.concat("$");

    /**
     * 呼び出し元の情報を収集します。
     * スタックトレースを走査し、ロガークラス内の呼び出しをスキップします。
     */
    public static HashMap<String, String> callerInfo() {
        // The array can begin with frames of the stack capture itself, such as
        // Thread.getStackTrace, which belong to other classes; the first loop moves past them to
        // the first logger frame.
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int index = 0;

        // ロガークラスのフレームが現れるまでスキップ
        while (index < stackTrace.length) {
            final String className = stackTrace[index].getClassName();
            if (className.equals(loggerClassName) || className.startsWith(loggerClassPrefix)) {
                break;
            } else {
                index++;
            }
        }
        // ロガークラス内のフレームをスキップし、最初の呼び出し元フレームで止める
        while (index < stackTrace.length) {
            final String className = stackTrace[index].getClassName();
            if (className.equals(loggerClassName) || className.startsWith(loggerClassPrefix)) {
                index++;
            } else {
                break;
            }
        }

        // If no logger frame is found, or the logger frames run to the end, index reaches the
        // array length and every location field becomes unknown.
        final StackTraceElement caller = index < stackTrace.length ? stackTrace[index] : null;
        if (caller == null) {
            final HashMap<String, String> result = new HashMap<>();
            result.put("className", "unknown");
            result.put("methodName", "unknown");
            result.put("lineNumber", "unknown");
            result.put("threadName", Thread.currentThread().getName());
            return result;
        }

        String fullClassName = caller.getClassName();
        int lastDotIndex = fullClassName.lastIndexOf(".");
        // Only the simple name is kept; lastIndexOf returns -1 for a name without a dot, so the
        // whole name is used, and a nested class keeps its $ part.
        String className = fullClassName.substring(lastDotIndex + 1);

        final HashMap<String, String> result = new HashMap<>();
        result.put("className", className);
        result.put("methodName", caller.getMethodName());
        // getLineNumber returns a negative number when the line is not available, and that number
        // is stored as it is.
        result.put("lineNumber", String.valueOf(caller.getLineNumber()));
        result.put("threadName", Thread.currentThread().getName());
        return result;
    }

    /**
     * ログメッセージをフォーマットします。
     */
    public static String formatMessage(final Object message, final HashMap<String, String> caller, 
                                       final String contextString) {
        final String messageString;
        // buildRecord repeats the same null, SSCoreLog and toString rule, so the line and the
        // record carry the same message text.
        if (message == null) {
            messageString = "";
        } else if (message instanceof SSCoreLog) {
            // sanitized replaces URLs according to the message's own policies before the text is
            // formatted.
            messageString = ((SSCoreLog) message).sanitized();
        } else {
            messageString = message.toString();
        }

        // Produces "[className#methodName:lineNumber][threadName] message", for example
        // "[Foo#run:42][main] done".
        String logMessage = String.format(
                Locale.getDefault(),
                "[%s#%s:%s][%s] %s",
                caller.get("className"),
                caller.get("methodName"),
                caller.get("lineNumber"),
                caller.get("threadName"),
                messageString
        );

        if (contextString != null) {
            // The context goes on a second line after a newline, not inside the bracketed prefix.
            logMessage += "\n" + contextString;
        }

        return logMessage;
    }

    /**
     * ログレコードを構築します。
     */
    public final HashMap<String, String> buildRecord(final LogLevel level, final Object message, final Throwable exception, 
                                                final HashMap<String, String> caller, final String contextString) {
        // The record starts as a copy of the caller map, so it keeps the four caller keys and the
        // map passed in is not changed.
        final HashMap<String, String> record = new HashMap<>(caller);

        record.put("level", level.name());
        record.put("tag", this.tag);

        final String messageString;
        if (message == null) {
            messageString = "";
        } else if (message instanceof SSCoreLog) {
            messageString = ((SSCoreLog) message).sanitized();
        } else {
            messageString = message.toString();
        }
        record.put("message", messageString);

        final Calendar calendar = Calendar.getInstance();
        final String timestamp = String.format(
                Locale.getDefault(),
                "%04d-%02d-%02d %02d:%02d:%02d.%03d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND)
        );
        record.put("timestamp", timestamp);

        if (exception != null) {
            record.put("exception", exception.toString());
        } else {
            // A missing exception is stored as an empty string, so the exception key is always
            // present, while the context key is added only when there is one.
            record.put("exception", "");
        }

        if (contextString != null) {
            record.put("context", contextString);
        }

        return record;
    }

    /**
     * 指定されたログレベルでログをAndroid Logcatに出力します。
     *
     * @param level ログレベル
     * @param tag ログのタグ
     * @param message ログメッセージ
     * @param throwable 例外（存在する場合）
     * @param logData ログの追加データ
     */
    public static void printToLogcat(final LogLevel level, final String tag, final String message, final Throwable throwable, final Map<String, String> logData) {
        // OFF has no case, so a call with that level prints nothing; logData is not used by this
        // sink.
        switch (level) {
            case DEBUG:
                Log.d(tag, message, throwable);
                break;
            case INFO:
                Log.i(tag, message, throwable);
                break;
            case WARN:
                Log.w(tag, message, throwable);
                break;
            case ERROR:
                Log.e(tag, message, throwable);
                break;
        }
    }
}
