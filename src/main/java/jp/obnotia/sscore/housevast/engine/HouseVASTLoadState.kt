package jp.obnotia.sscore.housevast.engine

/** Where a house VAST engine is: prepared, loading, loaded or failed, showing, finished, or destroyed for good. */
enum class HouseVASTLoadState { NOT_RUN, LOADING, LOADED, LOAD_FAILED, SHOWING, FINISHED, DESTROYED }
