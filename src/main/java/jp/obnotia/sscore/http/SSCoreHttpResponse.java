/*
 * Holds one HTTP response as a status code, the header map and the body bytes, which are read
 * fully into memory when the object is built. The stream constructor drains and closes the body
 * stream and can stop with ResponseTooLargeException once a byte limit is passed; the String
 * constructor stores its text as UTF-8. After construction the fields do not change. readData,
 * readString and readJson each decode the stored bytes on demand and return empty instead of
 * throwing when there is no body or decoding fails.
 */
package jp.obnotia.sscore.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.obnotia.sscore.type.Optional;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * [Summary]
 * HTTP通信のレスポンスを表現します。
 *
 * [Description]
 * このクラスでは、任意のデータ型のリクエストの返信に対し応答された内容が納められます。
 */
public final class SSCoreHttpResponse {

    /**
     * [Summary]
     * {@link #SSCoreHttpResponse(int, Map, InputStream, int)} の maxBytes に指定することで、レスポンスのサイズ上限を無効化します。
     */
    public static final int NO_MAX_BYTES = -1;

    /**
     * レスポンスの HTTP ステータスコードを示します。
     */
    public final int statusCode;

    /**
     * レスポンスのHTTPヘッダ行の連想配列を示します。
     */
    public final Map<String, List<String>> headers;

    /**
     * レスポンスボディのバイト列
     */
    public final Optional<byte[]> body;

    /**
     * コンストラクタです。
     *
     * @param statusCode レスポンスのHTTPステータスコード
     * @param headers レスポンスのHTTPヘッダ
     * @param bodyStream レスポンスのHTTPボティストリーム
     */
    public SSCoreHttpResponse(final int statusCode, final Map<String, List<String>> headers, final InputStream bodyStream) throws IOException {
        // Passes NO_MAX_BYTES, so this path reads the whole stream with no size limit.
        this(statusCode, headers, bodyStream, NO_MAX_BYTES);
    }

    /**
     * コンストラクタです。
     *
     * @param statusCode レスポンスのHTTPステータスコード
     * @param headers レスポンスのHTTPヘッダ
     * @param bodyStream レスポンスのHTTPボティストリーム
     * @param maxBytes ボディの上限サイズ。これを超えたらResponseTooLargeExceptionを投げる
     */
    public SSCoreHttpResponse(final int statusCode, final Map<String, List<String>> headers, final InputStream bodyStream, final int maxBytes) throws IOException {
        this.statusCode = statusCode;
        this.headers = headers;

        // A null stream gives an empty Optional body, which every read method reports as empty; a
        // stream with no bytes gives a present zero-length array instead.
        if (bodyStream != null) {
            final byte[] buffer = new byte[1024];
            int bytesRead;

            int bytesReadTotal = 0;
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            while ((bytesRead = bodyStream.read(buffer)) > -1) {
                bytesReadTotal += bytesRead;
                // The running total is checked before the chunk is copied, and the test is
                // strictly greater, so a body of exactly maxBytes is accepted. With maxBytes 1500,
                // reads of 1024 and 1024 give totals of 1024 and then 2048, so the second chunk
                // throws before it is written.
                if (maxBytes != NO_MAX_BYTES && bytesReadTotal > maxBytes) {
                    // Closing here means the limit case does not leave the stream open when the
                    // exception leaves the constructor.
                    bodyStream.close();
                    throw new ResponseTooLargeException(maxBytes);
                }
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
            bodyStream.close();

            this.body = Optional.of(outputStream.toByteArray());
        } else {
            this.body = Optional.empty();
        }
    }

    /**
     * コンストラクタです。
     * bodyに文字列データを指定します。
     *
     * @param statusCode レスポンスのHTTPステータスコード
     * @param headers レスポンスのHTTPヘッダ
     * @param body レスポンスのHTTPボディ
     */
    public SSCoreHttpResponse(final int statusCode, final Map<String, List<String>> headers, final String body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = Optional.of(body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * [Summary]
     * レスポンスボディをバイト配列で取得します。
     *
     * @return 取得したレスポンスボディ
     */
    public Optional<byte[]> readData() {
        try {
            // Arrays.copyOf hands out a new array, so a caller that changes the returned bytes
            // does not change the body seen by later reads.
            final byte[] body = Optional.unwrap(this.body);
            return Optional.of(Arrays.copyOf(body, body.length));
        } catch (final Optional.NotPresentException e) {
            return Optional.empty();
        }
    }

    /**
     * [Summary]
     * レスポンスボディをJSONの連想配列として取得します。
     *
     * @return 取得したレスポンスボディ
     */
    public Optional<JSONObject> readJson() {
        try {
            final byte[] body = Optional.unwrap(this.body);

            final ByteArrayInputStream input = new ByteArrayInputStream(body);
            // No charset is given, so the bytes are decoded with the platform default charset.
            final Reader reader = new InputStreamReader(input);
            final StringBuilder sb = new StringBuilder();
            final char[] buffer = new char[1024];

            int charRead;
            while ((charRead = reader.read(buffer)) >= 0) {
                sb.append(buffer, 0, charRead);
            }

            input.close();
            final String jsonString = sb.toString();
            // JSONObject accepts only the text of a JSON object; an empty body, an array or
            // malformed text throws JSONException, and the catch below turns that into an empty
            // result.
            return Optional.of(new JSONObject(jsonString));
        } catch (final Optional.NotPresentException | JSONException | IOException ignore) {
            // Ignore read error.
            return Optional.empty();
        }
    }

    /**
     * [Summary]
     * レスポンスボディを文字列で取得します。
     *
     * @return 取得したレスポンスボディ
     */
    public Optional<String> readString() {
        try {
            final ByteArrayInputStream input = new ByteArrayInputStream(Optional.unwrap(this.body));
            final Reader reader = new InputStreamReader(input);
            final StringBuilder sb = new StringBuilder();
            final char[] buffer = new char[1024];

            int charRead;
            while ((charRead = reader.read(buffer)) >= 0) {
                sb.append(buffer, 0, charRead);
            }

            input.close();
            // A body that is present but empty yields a present empty string, not an empty
            // Optional.
            return Optional.of(sb.toString());
        } catch (final Optional.NotPresentException | IOException ignore) {
            // Ignore read error.
            return Optional.empty();
        }
    }

    /**
     * [Summary]
     * レスポンスボディサイズが規定値を超えたときにスローする例外
     */
    public static final class ResponseTooLargeException extends IOException {
        /**
         * 許容されていたレスポンスボディサイズの最大値
         */
        public final int maxBytes;

        /**
         * コンストラクタ
         *
         * @param maxBytes 許容されていたレスポンスボディサイズの最大値
         */
        public ResponseTooLargeException(final int maxBytes) {
            // Because this is an IOException, it passes through the constructors' throws
            // IOException clause, and callers that catch IOException also catch the size-limit
            // case.
            super("The response body exceeded the max size of " + maxBytes + " bytes.");

            this.maxBytes = maxBytes;
        }
    }
}
