/*
 * Hook that receives a click-through URL and returns a boolean answer.
 */
package jp.obnotia.sscore.housevast;

public interface SSCoreHouseVASTClickThroughIntercepting {

    boolean handleClickThrough(String url);

}
