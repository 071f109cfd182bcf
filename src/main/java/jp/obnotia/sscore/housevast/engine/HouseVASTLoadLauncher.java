package jp.obnotia.sscore.housevast.engine;

import unnamed.Function1;

/**
 * VAST の読み込みを開始し、キャンセル可能なハンドルを返す契約。
 */
public interface HouseVASTLoadLauncher {
  /**
   * The returned handle lets the caller cancel a load that is still in progress.
   */
  HouseVASTCancellable launch(
    Function1 successHandler,
    Function1 failureHandler
  );
}
