package jp.obnotia.sscore.type;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 操作の成功・失敗・特定のエラータイプをモデル化します。
 */
public final class Result<T, E> {

  /**
   * 結果成功を宣言します。
   *
   * @return 成功を意味する空の結果
   */
  public static <T, E> Result<T, E> success() {
    // Both fields are empty, so this is a success whose onSuccess action receives null.
    return new Result<>(null, null);
  }

  /**
   * 結果成功を宣言します。
   *
   * @param data 成功に伴う値
   * @return 成功の結果、含まれる値はデータです。
   */
  public static <T, E> Result<T, E> success(T data) {
    return new Result<>(data, null);
  }

  /**
   * 結果失敗を宣言します。
   *
   * @param error 失敗を記述するエラー
   * @return 失敗の結果、含まれる値はerrorです。
   */
  public static <T, E> Result<T, E> failure(E error) {
    return new Result<>(null, error);
  }

  /**
   * <p>Actionとは結果を利用して行う副作用を表現するインターフェイスです。</p>
   *
   * <p>
   * isSuccessが{@code true}の際にOnSuccessが、ではなければOnFailureが実行されます。
   * </p>
   * <pre>
   * {@code result.onFailure(e -> {
   *   View.this.showErrorView(e);
   * }).onSuccess(data -> {
   *   View.this.setData(data);
   * });}
   * </pre>
   *
   * @param <T> 副作用を利用するインスタンスを生成したときの値の型
   */
  public interface Action<T> {

    void invoke(@Nullable T value);
  }

  /**
   * isSuccessがtrueの場合に値を処理します。
   *
   * @param action 成功の結果から値を取り出し、利用するAction
   * @return 入力と同じインスタンス
   */
  @NonNull
  public Result<T, E> onSuccess(@NonNull Action<? super T> action) {
    if (this.isSuccess() && data.isPresent()) {
      action.invoke(data.forced());
    } else if (this.isSuccess()) {
      // A success without data still runs the action, passing null, so the action must accept
      // null.
      action.invoke(null);
    }
    return this;
  }

  /**
   * isSuccessがfalseの場合に値を処理します。
   *
   * @param action 失敗から値を取り出し、利用するAction
   * @return 入力と同じインスタンス
   */
  @NonNull
  public Result<T, E> onFailure(@NonNull Action<? super E> action) {

    // The action runs only when an error is present, which every failure has, because failure is
    // defined as a present error.
    if (!this.isSuccess() && error.isPresent()) {
      action.invoke(error.forced());
    }
    return this;
  }

  public final Optional<T> data;
  public final Optional<E> error;

  /**
   * インスタンスを生成します。
   *
   * @param data  このインスタンスが保持するデータ
   * @param error このインスタンスが保持するエラー
   */
  @SuppressWarnings("unchecked")
  public Result(@Nullable T data, @Nullable E error) {
    this.data = Optional.of(data);
    this.error = Optional.of(error);
  }

  /**
   * @return 失敗か成功かを判別します
   */
  public boolean isSuccess() {
    // Success is decided only by the error. failure(null) therefore counts as a success, and a
    // Result given both data and an error is a failure.
    return error.isEmpty();
  }
}
