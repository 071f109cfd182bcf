package jp.obnotia.sscore.type;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * 値が存在する場合と存在しない場合があることを表すクラス。
 */
public final class Optional<T> {
  /**
   * <p>値が存在しないOptionalを生成します。</p>
   *
   * <p>このクラスは値の有無をより明確に表現できるため、積極的に使用することを推奨します。
   * ライブラリの利用者は、可読性が向上し、バグの混入を予防できるようになります。</p>
   *
   * @param <T> このOptionalが保持する値の型
   * @return 値が存在しないOptionalインスタンス
   */
  @NonNull
  public static <T> Optional<T> empty() {
    return new Optional<>(null);
  }

  /**
   * <p>値が存在するOptionalを生成します。値がnullである場合は、値が存在しないOptionalを生成します。</p>
   * <p>このクラスは値の有無をより明確に表現できるため、積極的に使用することを推奨します。
   * ライブラリの利用者は、可読性が向上し、バグの混入を予防できるようになります。</p>
   *
   * @param value Optionalが保持するオブジェクト。null可
   * @param <T>   このOptionalが保持する値の型
   * @return 引数がnullの場合は値が存在しないOptionalを、それ以外の場合は値が存在するOptionalを返します
   */
  @NonNull
  public static <T> Optional<T> of(@Nullable T value) {
    return new Optional<>(value);
  }

  /**
   * <p>initの結果を保持するOptionalを生成します。initの結果がnullの場合、
   * またはinitが例外を送出した場合は、値が存在しないOptionalを生成します。</p>
   * <p>このクラスは値の有無をより明確に表現できるため、積極的に使用することを推奨します。
   * ライブラリの利用者は、可読性が向上し、バグの混入を予防できるようになります。</p>
   *
   * @param init Optionalが保持する値を初期化する関数
   * @param <T>  このOptionalが保持する値の型
   * @return initの結果を保持するOptionalを返します。 ただし、例外が発生した場合は、値が存在しないOptionalを返します。
   */
  @NonNull
  public static <T> Optional<T> of(@NonNull Initializer<T> init) {
    // Only Exception is caught, so an Error from init still propagates. A null returned by init
    // also gives an empty Optional, even though Initializer declares its result non-null.
    try {
      return Optional.of(init.init());
    } catch (Exception e) {
      return Optional.empty();
    }
  }

  /**
   * このOptionalの値が存在するなら、mapperを呼んだ結果のOptionalを返します。mapperがnullを返した場合は{@code Optional.empty()}を返します。
   * 値が存在しないなら、mapperを実行せずに{@code Optional.empty()}を返します。
   *
   * @param mapper 値が存在する場合に値を変換する関数
   * @param <R>    変換後の値の型
   * @return このOptionalが値を持つ場合は、mapperの結果。 値を持たない場合は{@code Optional.empty}
   */
  @NonNull
  public <R> Optional<R> flatMap(@NonNull FlatMapper<T, R> mapper) {
    final var value = this.value;
    if (value == null) {
      return Optional.empty();
    }
    @Nullable final var mapped = mapper.map(value);
    // A mapper that returns null despite its @NonNull contract still yields empty(), so flatMap
    // never returns null.
    return mapped == null ? Optional.empty() : mapped;
  }

  /**
   * Optionalが保持する値が存在する場合、指定されたConsumerを、値を引数として実行します。
   * Optionalが値を保持しない場合は何も行いません。
   *
   * @param consumer 値が存在する場合に実行する関数
   */
  public void ifPresent(@NonNull Consumer<T> consumer) {
    final var value = this.value;
    if (value != null) {
      consumer.accept(value);
    }
  }

  /**
   * Optionalが保持する値が存在する場合、指定されたConsumerを、値を引数として実行します。
   * 値が存在しない場合、引数のRunnableを実行します。
   *
   * <p>Javaのような `ifPresentOrElse` が使えない環境では、以下のような形で同じことが可能です。</p>
   *
   * <pre>{@code
   * if (optional.isPresent()) {
   *   consumer.accept(optional.unwrap());
   * } else {
   *   runnable.run();
   * }
   * }</pre>
   *
   * @param consumer 値が存在する場合に実行する関数
   * @param runnable 値が存在しない場合に実行する関数
   */
  public void ifPresentOrElse(@NonNull Consumer<T> consumer, @NonNull Runnable runnable) {
    final var value = this.value;
    if (value != null) {
      // The consumer only ever receives a non-null value here and in ifPresent, although
      // Consumer.accept is declared nullable.
      consumer.accept(value);
    } else {
      runnable.run();
    }
  }

  /**
   * このOptionalが値を持っていないかのフラグを返します。{@link #isPresent()}とは逆の結果を返します。
   *
   * <pre>{@code
   * @NonNull Optional<String>[] objects = ...
   * for (Optional<String> object : objects) {
   *   if (!object.isEmpty()) {
   *     Logger.info(object.unwrap());
   *   }
   * }
   * }</pre>
   *
   * @return Optionalが値を持っている場合は{@code false}、持っていない場合は{@code true}
   */
  public boolean isEmpty() {
    return value == null;
  }

  /**
   * Optionalの値が存在する場合に、指定したマッピング関数でOptionalの値を変換します。 値が存在しない場合は、{@link Optional#empty()}を返します。
   *
   * @param mapper マッピング関数
   * @param <R>    マッピング関数の返り値の型
   * @return マッピング関数の結果のOptional、もしくはOptional.empty()
   */
  @NonNull
  public <R> Optional<R> map(@NonNull Mapper<T, R> mapper) {
    var value = this.value;
    // A null from the mapper becomes empty(), so map never produces an Optional that holds null.
    return (value == null) ? Optional.empty() : Optional.of(mapper.map(value));
  }

  /**
   * このOptionalが値を持っているかのフラグを返します。{@link #isEmpty()}とは逆の結果を返します。
   *
   * <pre>{@code
   * @NonNull Optional<String>[] objects = ...
   * for (Optional<String> object : objects) {
   *   if (object.isPresent()) {
   *     Logger.info(object.unwrap());
   *   }
   * }
   * }</pre>
   *
   * @return Optionalが値を持っている場合は{@code true}、持っていない場合は{@code false}
   */
  public boolean isPresent() {
    return value != null;
  }

  /**
   * Optionalの値を扱うConsumerです。
   *
   * @param <T> オブジェクトの型
   */
  public interface Consumer<T> {

    /**
     * オブジェクトに対して何らかの処理をします。
     *
     * @param object 対象となるオブジェクト
     */
    void accept(@Nullable T object);
  }

  /**
   * 値が存在しないことを表す例外です。
   */
  public static final class NotPresentException extends Exception {
  }

  /**
   * Optionalに含まれる値を変換する関数です。
   *
   * @param <T> 変換する値の型
   * @param <R> 変換端の値の型
   */
  public interface FlatMapper<T, R> {

    /**
     * {@link Optional}に含まれる値を別のOptionalに変換します。
     *
     * @param value 変換する値
     * @return 変換結果のOptionalインスタンス
     */
    @NonNull
    Optional<R> map(@NonNull T value);
  }

  /**
   * Optionalのインスタンスを生成するときに、初期値を提供するファクトリです。
   *
   * @param <T> オブジェクトの型
   */
  public interface Initializer<T> {

    /**
     * @return Optionalのインスタンスの初期値。nullを返却してはいけません。
     */
    @NonNull
    T init();
  }

  /**
   * Optionalが持っているオブジェクトを別のオブジェクトに変換します。
   *
   * @param <T> 変換前のオブジェクトの型
   * @param <R> 変換後のオブジェクトの型
   */
  public interface Mapper<T, R> {
    /**
     * Optionalが含むオブジェクトを変換する関数です。
     *
     * @param object 変換元オブジェクト
     * @return 変換後オブジェクト
     */
    @Nullable
    R map(T object);
  }

  /**
   * Null means empty. A nested Optional counts as present even when it is itself empty, because
   * only this reference is tested.
   */
  public final T value;


  /**
   * 変換前のオブジェクトを保持するコンストラクタです。value値がnullかどうかによって、Optionのステータスが変化します。
   * nullである場合は {@link #empty()}として、 nullでない場合は {@link #of(Object)}として振る舞います。
   *
   * @param value 変換前のオブジェクト。nullを許可します。
   */
  @SuppressWarnings("unchecked")
  public Optional(@Nullable T value) {
    this.value = value;
  }

  /**
   * <p>Optionalが保持しているオブジェクトを強制的に取り出します。{@code optional}がOptionalでない場合はそのまま返します。</p>
   *
   * @param optional object。null禁止
   * @return {@code optional}が保持しているオブジェクト
   * @see #forced() 保持しているオブジェクトを強制アンラップします。
   */
  @NonNull
  public static <T> T forced(@NonNull Object optional) {
    // The null check comes before the instanceof test, so null never reaches the cast. Only one
    // level is unwrapped. A non-Optional argument is returned through an unchecked cast, so a
    // wrong T fails later at the caller with ClassCastException.
    Objects.requireNonNull(optional);
    return optional instanceof Optional ? ((Optional<T>) optional).forced() : (T) optional;
  }

  /**
   * <p>Optionalが保持しているオブジェクトを返します。値が存在しない場合はnullを返します。</p>
   *
   * <pre>{@code
   * // o == null
   *  Integer i = Optional.maybe(o);
   *  assert i == null;
   * // o.getClass() == Integer.class
   *  Integer i = Optional.maybe(o);
   *  assert(i == o);
   * }</pre>
   *
   * @param optional objectまたはnull。null許可
   * @return {@code optional}が保持しているオブジェクト。ただし、{@code optional}がnullの場合はnullを返します。
   * @see #forced() 保持しているオブジェクトを強制アンラップします。
   */
  @Nullable
  public static <T> T maybe(@Nullable Object optional) {
    // A null argument and an empty Optional both give null. Any other object is cast and returned
    // unchanged.
    if (optional == null) {
      return null;
    } else if (optional instanceof Optional) {
      return ((Optional<T>) optional).maybe();
    } else {
      return (T) optional;
    }
  }

  /**
   * <p>Optionalが保持しているオブジェクトを返します。存在しないオブジェクトを渡した場合はデフォルト値を返します。
   * {@code optional}はnullを許可します。その場合は{@code default}を返します。</p>
   *
   * <pre>{@code
   * // o == null
   * Integer i = Optional.orElse(o, 2);
   * assert i == 2;
   * // o.getClass() == Integer.class
   * Integer i = Optional.orElse(o, 2);
   * assert(i == o);
   * }</pre>
   *
   * @param optional objectまたはnull。null許可
   * @return objectまたは{@code default}
   * @see #orElse(Object) 保持しているオブジェクトが存在しない場合は、引数にあるオブジェクトを返します。
   * @see #unwrap(Object)
   */
  @Nullable
  public static <T> T orElse(@Nullable Object optional, @Nullable T orElse) {
    // The fallback is used only for null input or an empty Optional. A non-Optional argument is
    // returned as it is, and orElse is ignored.
    if (optional == null) {
      return orElse;
    } else if (optional instanceof Optional) {
      return ((Optional<T>) optional).orElse(orElse);
    } else {
      return (T) optional;
    }
  }

  /**
   * <p>Optionalが保持しているobjectを返します。存在しないオブジェクトを渡した場合は例外を送出します。
   * {@code optional}はnull禁止です。</p>
   *
   * <p>例外を送出しない場合は、{@link #maybe(Object)}を利用すると良いでしょう。</p>
   *
   * <pre>{@code
   * // o == null
   * try {
   *    Integer i = Optional.unwrap(o);
   * } catch (NotPresentException e) {
   *    // 例外の取り扱い
   * }
   * }</pre>
   *
   * @param optional object。null禁止
   * @return Optionalがobjectを保持しているならオブジェクトを返します。
   * @see #unwrap() 保持しているオブジェクトが存在しない場合に例外を送出します。
   */
  @Nullable
  public static <T> T unwrap(@Nullable Object optional) throws NotPresentException {
    // Unlike maybe, a null argument throws NotPresentException instead of returning null.
    if (optional == null) {
      throw new NotPresentException();
    } else if (optional instanceof Optional) {
      return ((Optional<T>) optional).unwrap();
    } else {
      return (T) optional;
    }
  }

  /**
   * <p>Optionalが保持しているobjectを返します。objectが存在しない場合は例外を送出します。</p>
   *
   * <p>例外を送出しない場合は、{@link #maybe(Object) maybe()}を利用すると良いでしょう。</p>
   *
   * <pre>{@code
   * Optional<Integer> o = Optional.empty();
   * try {
   *    Integer i = Optional.unwrap(o);
   * } catch (NotPresentException e) {
   *    // 例外の取り扱い
   * }
   * }</pre>
   *
   * @return Optionalがobjectを保持しているならオブジェクトを返します。
   * @see #unwrap(Object) Optionalが保持しているオブジェクトを返します。 nullだった場合は例外を送出します。
   */
  @NonNull
  public T unwrap() throws NotPresentException {
    var value = (T) this.value;
    if (value == null) {
      throw new NotPresentException();
    }
    return value;
  }

  /**
   * <p>Optionalが保持しているobjectを返します。objectが存在しない場合はデフォルト値を返します。</p>
   *
   * <pre>{@code
   * Optional<Integer> o = Optional.empty();
   * Integer i = Optional.orElse(o, 2);
   * assert i == 2;
   * Optional<Integer> o = Optional.of(2);
   * Integer i = Optional.orElse(o, 2);
   * assert i ==  o.maybe();
   * }</pre>
   *
   * @param orElse objectが存在しない場合のデフォルト値でnullを許可します。
   * @return Optionalがobjectを保持しているならobjectを、ではなければ {@code orElse}を返します。
   * @see #orElse(Object, Object) Optionalが保持しているオブジェクトを返します。保持しているオブジェクトが存在しない場合は引数にあるオブジェクトを返します。
   */
  @Nullable
  public T orElse(@Nullable T orElse) {
    var value = this.value;
    if (value != null) {
      return value;
    } else {
      return orElse;
    }
  }

  /**
   * <p>Optionalが保持しているobjectを強制的に返します。objectが存在しない場合は{@link NullPointerException}を送出します。</p>
   *
   * @return Optionalが保持しているobject
   * @see #maybe() 値が存在しない場合にnullを返します。
   */
  @NonNull
  public T forced() {
    var value = this.value;
    // An empty Optional throws NullPointerException here, not NotPresentException.
    return Objects.requireNonNull(value);
  }

  /**
   * <p>Optionalが保持しているobjectを返します。objectが存在しない場合はnullを返します。</p>
   *
   * @return Optionalが保持しているobject、またはnull
   */
  @Nullable
  public T maybe() {
    return value;
  }


  @Override
  @NonNull
  public String toString() {
    T value = this.value;
    if (value == null) {
      return "Optional.empty";
    } else {
      // For example, of(5) prints "Optional(5)", and of(empty()) prints
      // "Optional(Optional.empty)".
      return "Optional(" + value + ")";
    }
  }

  /**
   * <p>objectが存在しないかを返します。{@code optional}はnullを許可します。objectが存在しない場合はtrueを、存在する場合はfalseを返します。</p>
   *
   * <pre>{@code
   * // o == null
   * assert Optional.isEmpty(o) == true;
   * // o.getClass() == Integer.class
   * assert Optional.isEmpty(o) == false;
   * }</pre>
   *
   * @param optional objectまたはnull。null許可
   * @return objectが存在しない場合はtrue、存在する場合はfalse。{@code optional}がnullの場合はtrue。
   */
  public static boolean isEmpty(@Nullable Object optional) {
    return !Optional.isPresent(optional);
  }

  /**
   * <p>objectが存在するかを返します。{@code optional}はnullを許可します。objectが存在する場合はtrueを、存在しない場合はfalseを返します。</p>
   *
   * <pre>{@code
   * // o == null
   * assert Optional.isPresent(o) == false;
   * // o.getClass() == Integer.class
   * assert Optional.isPresent(o) == true;
   * }</pre>
   *
   * @param optional objectまたはnull。null許可
   * @return objectが存在する場合はtrue、存在しない場合はfalse。{@code optional}がnullの場合はfalse。
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static boolean isPresent(@Nullable Object optional) {
    // Any non-null object that is not an Optional counts as present. For example, isPresent(0) is
    // true, while isPresent(empty()) is false.
    if (optional == null) {
      return false;
    } else if (optional instanceof Optional wrapped) {
      return wrapped.isPresent();
    }
    return true;
  }
}
