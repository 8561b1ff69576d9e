/*
 * Interface of the live-show view model. Six pieces of state are each a getter for the current
 * value paired with an Observable of its changes: the like count, the Integer-keyed gift map, the
 * explained product, product visibility, product count and the product list.
 * getObservableOfSendGift has no matching getter. The request methods send likes, gifts, explain
 * and shelf changes. refreshProductList and requestNextPage reload and extend the product list.
 */
package com.baijiayun.livecore.viewmodels;

import com.baijiayun.livecore.models.LPLiveGiftModel;
import com.baijiayun.livecore.models.LPLiveProductModel;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;

/**
 * Likes, gifts and the products sold in a live room.
 */
public interface LiveShowVM {
    int getLiveShowType();

    Observable<List<LPLiveGiftModel>> getObservableOfSendGift();

    Observable<Integer> getObservableOfLiveLikeCountChange();

    int getLiveLikeCount();

    Observable<Map<Integer, LPLiveGiftModel>> getObservableOfGiftChange();

    Map<Integer, LPLiveGiftModel> getGiftAll();

    Observable<LPLiveProductModel> getObservableOfProductExplain();

    LPLiveProductModel getExplainProduct();

    boolean isProductVisible();

    void setProductVisible(boolean isVisible);

    Observable<Boolean> getObservableOfProductVisible();

    void requestSendGift(LPLiveGiftModel liveGiftModel);

    void requestSendLiveLike(int likeCount);

    void requestLiveLikeCount();

    void requestExplainProduct(String productId);

    void requestChangeShelfState(String productId, boolean isOnShelf);

    int getProductCount();

    Observable<Integer> getObservableOfProductCount();

    List<LPLiveProductModel> getSellProductsAll();

    void refreshProductList();

    void requestNextPage();

    Observable<List<LPLiveProductModel>> getObservableOfSellProducts();

    void start();

    void destroy();
}
