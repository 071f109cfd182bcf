package jp.obnotia.sscore.housevast.engine;

/**
 * メインキューで作業を実行する契約。[MainLooperExecutor.INSTANCE] は
 * Android main looper へ転送する実装。
 */
public interface HouseVASTMainExecutor {
  /**
   * An implementation may run the task inline when already on the main thread, as
   * MainLooperExecutor does.
   */
  void execute(Runnable task);
}
