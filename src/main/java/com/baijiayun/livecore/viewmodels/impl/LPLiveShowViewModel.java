/*
 * Keeps a live room's like count, gift tallies, product shelf and explained product in
 * LPKVOSubject holders, and exposes each of them as an observable. The constructor calls start().
 * That method subscribes to room-server responses for likes and gifts, to shelf-change broadcasts
 * (both cached and live) and to sell-update events, and it sends the first product-list and gift
 * requests. Shelf broadcasts mark which cached products are on shelf. Ids not yet loaded wait in
 * pendingShelfIds until a product-list page brings them in. Like and gift requests go to the room
 * server, shelf and visibility changes go out as global broadcasts, and destroy() completes the Rx
 * subjects that start() created.
 */
package com.baijiayun.livecore.viewmodels.impl;

import android.text.TextUtils;

import com.baijiayun.livecore.context.LPSDKContext;
import com.baijiayun.livecore.models.LPLiveGiftModel;
import com.baijiayun.livecore.models.LPLiveProductModel;
import com.baijiayun.livecore.models.roomresponse.LPResLiveGiftAllModel;
import com.baijiayun.livecore.models.roomresponse.LPResLiveGiftBroadcastModel;
import com.baijiayun.livecore.models.roomresponse.LPResLiveGiftModel;
import com.baijiayun.livecore.models.roomresponse.LPResLiveLikeModel;
import com.baijiayun.livecore.models.roomresponse.LPResSellProductModel;
import com.baijiayun.livecore.models.roomresponse.LPResShelfUpdateModel;
import com.baijiayun.livecore.utils.LPJsonUtils;
import com.baijiayun.livecore.utils.LPKVOSubject;
import com.baijiayun.livecore.utils.LPLogger;
import com.baijiayun.livecore.utils.LPObservable;
import com.baijiayun.livecore.utils.LPWSResponseEmitter;
import com.baijiayun.livecore.viewmodels.LiveShowVM;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LPLiveShowViewModel extends LPBaseViewModel implements LiveShowVM {
    public static final String TAG = LPLiveShowViewModel.class.getSimpleName();

    /**
     * Passed to getGoodsList together with pageIndex. More pages are only requested while the
     * cache holds fewer products than the total the server reports.
     */
    public static final int PAGE_SIZE = 9999;
    /**
     * Each room-server request built here carries its type under this key, both in createRequest
     * and in requestGiftTeacherMessage.
     */
    public static final String MESSAGE_TYPE_KEY = "message_type";
    public static final String LIKE_REQ_KEY = "live_like_req";
    public static final String LIKE_COUNT_REQ_KEY = "live_like_count_req";
    public static final String LIKE_KEY = "live_like";
    public static final String GIFT_REQ_KEY = "live_gift_req";
    public static final String GIFT_RES_KEY = "live_gift_res";
    public static final String GIFT_BROADCAST_KEY = "live_gift_broadcast";
    public static final String GIFT_TEACHER_REQ_KEY = "live_gift_teacher_req";
    public static final String GIFT_TEACHER_MSG_KEY = "live_gift_teacher_msg";
    public static final String PRODUCT_SHELF_CHANGE_KEY = "bjy_product_shelf_change";

    /**
     * Not final because start() creates it. Each emission is a list of gifts to show: one entry
     * per accepted gift response, or a broadcast's list without the current user's gifts. As a
     * PublishSubject it does not replay earlier gifts to late subscribers.
     */
    public PublishSubject<List<LPLiveGiftModel>> sendGiftSubject;
    public final LPKVOSubject<Integer> likeCountSubject;
    /**
     * Keyed by gift id. handleLiveGift adds counts to an existing entry, while handleGiftAll
     * replaces entries whole.
     */
    public final LPKVOSubject<Map<Integer, LPLiveGiftModel>> giftSubject;
    /**
     * LinkedHashMap keyed by product id, so products keep the order in which pages delivered them.
     */
    public final LPKVOSubject<Map<String, LPLiveProductModel>> sellProductsSubject;
    /**
     * For students this is how many shelf ids exist in the product cache; for teacher or assistant
     * it is the server's total.
     */
    public final LPKVOSubject<Integer> productCountSubject;
    /**
     * An empty LPLiveProductModel stands for "nothing being explained", so this holder starts with
     * one and is reset to one instead of null.
     */
    public final LPKVOSubject<LPLiveProductModel> explainProductSubject;

    /**
     * Each holds the in-flight web request of its kind, so a newer request can release the older
     * one first.
     */
    public Disposable productDisposable, productDetailDisposable;
    /**
     * Last shelf update received, or the one built by setProductVisible. Its enable and
     * refProductId are copied into outgoing shelf broadcasts.
     */
    public LPResShelfUpdateModel shelfUpdateModel;

    /**
     * Page requested next. Setting it to 0 makes handleSellProducts discard the cache and rebuild
     * it from the first page.
     */
    public int pageIndex;
    public boolean hasNextPage;

    /**
     * A BehaviorSubject, so new subscribers get the last enable flag at once. It stays empty until
     * the first shelf update.
     */
    public BehaviorSubject<Boolean> productVisibleSubject;

    /**
     * Ids on shelf according to the latest shelf update, and null until an update carries them.
     */
    public String[] shelfIds;
    /**
     * Shelf ids whose products are not in the cache yet. handleSellProducts marks them on shelf
     * and removes them when a page brings them.
     */
    public final List<String> pendingShelfIds;

    public LPLiveShowViewModel(LPSDKContext lpSDKContext) {
        super(lpSDKContext);
        likeCountSubject = new LPKVOSubject<>(0);
        giftSubject = new LPKVOSubject<>(new HashMap<>());
        sellProductsSubject = new LPKVOSubject<>(new LinkedHashMap<>());
        productCountSubject = new LPKVOSubject<>(0);
        explainProductSubject = new LPKVOSubject<>(new LPLiveProductModel());
        pendingShelfIds = new ArrayList<>();
        // Subscriptions and first requests begin inside the constructor, so every holder above
        // must already be assigned before this call.
        start();
    }

    /**
     * Takes the server's total as is rather than adding to the local count.
     */
    private void updateLikeCount(LPResLiveLikeModel model) throws Exception {
        likeCountSubject.setParameter(model.getTotalCount());
    }

    /**
     * Any non-zero result is logged and dropped. Otherwise the gift is merged into giftSubject's
     * map in place, and a new LPLiveGiftModel built from the whole response is emitted as a
     * one-item list.
     */
    private void handleLiveGift(LPResLiveGiftModel model) throws Exception {
        if (model.getResult() != 0) {
            LPLogger.d(TAG, "getObservableOfLiveGiftChange 礼物无效，result = " + model.getResult());
            return;
        }
        Map<Integer, LPLiveGiftModel> giftModelMap = giftSubject.getParameter();
        LPLiveGiftModel liveGiftModel = model.getGiftModel();
        if (liveGiftModel == null) {
            LPLogger.d(TAG, "getObservableOfLiveGiftChange, giftModel == null");
            return;
        }
        // Counts of a gift id add up: with id 3 cached at count 2, a response of count 5 leaves
        // count 7. An unseen id stores the response's model itself.
        LPLiveGiftModel giftModel = giftModelMap.get(liveGiftModel.getGiftId());
        if (giftModel == null) {
            giftModelMap.put(liveGiftModel.getGiftId(), liveGiftModel);
        } else {
            giftModel.setCount(giftModel.getCount() + liveGiftModel.getCount());
        }
        giftSubject.setParameter(giftModelMap);
        List<LPLiveGiftModel> headlineModels = new ArrayList<>();
        headlineModels.add(new LPLiveGiftModel(model));
        sendGiftSubject.onNext(headlineModels);
    }

    /**
     * Iterates over a copy of the broadcast list and keeps only gifts whose user id differs from
     * the current user's. Nothing is emitted when no gift is left; start() already drops
     * broadcasts whose list is null.
     */
    private void handleGiftBroadcast(LPResLiveGiftBroadcastModel model) throws Exception {
        List<LPLiveGiftModel> newModels = new ArrayList<>();
        for (LPLiveGiftModel giftModel : new ArrayList<>(model.getGiftList())) {
            if (!getLPSDKContext().getCurrentUser().userId.equals(giftModel.getUserId())) {
                newModels.add(giftModel);
            }
        }
        if (newModels.size() > 0) {
            sendGiftSubject.onNext(newModels);
        }
    }

    /**
     * Works on a copy of the current map and replaces entries by gift id without adding counts,
     * unlike handleLiveGift. Gifts absent from the list stay as they were.
     */
    private void handleGiftAll(LPResLiveGiftAllModel model) throws Exception {
        Map<Integer, LPLiveGiftModel> cache = new HashMap<>(giftSubject.getParameter());
        if (model.getGiftList() != null) {
            for (int i = 0; i < model.getGiftList().size(); i++) {
                LPLiveGiftModel giftModel = model.getGiftList().get(i);
                cache.put(giftModel.getGiftId(), giftModel);
            }
        }
        giftSubject.setParameter(cache);
    }

    private void handleShelfUpdate(LPResShelfUpdateModel model) throws Exception {
        shelfUpdateModel = model;
        // The enable flag is pushed before the shelfIds check, so a visibility change takes effect
        // even when the update carries no ids.
        if (productVisibleSubject != null)
            productVisibleSubject.onNext(model.enable);
        Map<String, LPLiveProductModel> productCache = sellProductsSubject.getParameter();
        //处理下架的商品
        shelfIds = shelfUpdateModel.getShelfIds();
        // The field has already been set to null here. On-shelf flags, pending ids and the product
        // count are left untouched.
        if (shelfIds == null) {
            return;
        }
        // Every cached product is first marked off shelf, and only the listed ids are put back on,
        // or kept pending. The update therefore describes the whole shelf, not a change.
        for (Map.Entry<String, LPLiveProductModel> entry : productCache.entrySet()) {
            entry.getValue().setOnShelf(false);
        }
        // Only ids from this update stay pending. With shelf [a, b] and only a cached, a goes on
        // shelf and b waits.
        pendingShelfIds.clear();
        //处理上架的商品
        for (String id : shelfIds) {
            LPLiveProductModel productModel = productCache.get(id);
            if (productModel == null) {
                pendingShelfIds.add(id);
            } else {
                productModel.setOnShelf(true);
            }
        }
        //学生上架商品数量
        if (!getLPSDKContext().isTeacherOrAssistant()) {
            int courseCount = 0;
            for (String id : shelfIds) {
                if (productCache.containsKey(id)) {
                    courseCount++;
                }
            }
            productCountSubject.setParameter(courseCount);
        }
        sellProductsSubject.setParameter(productCache);
        // A non-empty refProductId fetches that product's details, which reach
        // explainProductSubject through handleExplainProduct. An empty one clears the explained
        // product.
        if (!TextUtils.isEmpty(model.refProductId)) {
            requestProductDetail(model.refProductId);
        } else {
            explainProductSubject.setParameter(new LPLiveProductModel());
        }
    }

    private void handleExplainProduct(LPLiveProductModel model) throws Exception {
        // A null detail result becomes the empty model, so this path never stores null.
        if (model == null) {
            explainProductSubject.setParameter(new LPLiveProductModel());
        } else {
            explainProductSubject.setParameter(model);
        }
    }

    private void handleSellProducts(LPResSellProductModel model) throws Exception {
        // Each response ends its request, before a restart below makes a new one.
        productDisposable.dispose();
        Map<String, LPLiveProductModel> cache;
        List<LPLiveProductModel> list = model.getProductModels();
        // Page 0 starts a fresh map, so products missing from the new list drop out. Later pages
        // are added to the live map in place.
        if (pageIndex == 0) {
            cache = new LinkedHashMap<>();
        } else {
            cache = sellProductsSubject.getParameter();
        }
        if (list != null) {
            for (LPLiveProductModel liveProductModel : list) {
                if (liveProductModel == null) {
                    continue;
                }
                // The cached product's on-shelf flag overrides the one in the response, keeping
                // the state that handleShelfUpdate set.
                LPLiveProductModel adjustModel = sellProductsSubject.getParameter().get(liveProductModel.getId());
                if (adjustModel != null) {
                    liveProductModel.setOnShelf(adjustModel.isOnShelf());
                }
                cache.put(liveProductModel.getId(), liveProductModel);
            }
        }
        //处理本地待上架的课程
        for (String id : new ArrayList<>(pendingShelfIds)) {
            LPLiveProductModel productModel = cache.get(id);
            if (productModel != null) {
                productModel.setOnShelf(true);
                pendingShelfIds.remove(id);
            }
        }
        // An empty page while the cache is short of the total restarts from page 0. For example,
        // total 12 with 10 cached and an empty page re-requests page 0, and the cache is not
        // published.
        if (cache.size() < model.getTotal() && (list == null || list.size() == 0)) {
            pageIndex = 0;
            requestProductList();
        } else {
            if (!getLPSDKContext().isTeacherOrAssistant() && shelfIds != null) {
                int courseCount = 0;
                for (String id : shelfIds) {
                    if (cache.containsKey(id)) {
                        courseCount++;
                    }
                }
                productCountSubject.setParameter(courseCount);
            }
            sellProductsSubject.setParameter(cache);
            // Teacher and assistant see the server total: a total of 15 replaces a count of 0.
            if (model.getTotal() != productCountSubject.getParameter() && getLPSDKContext().isTeacherOrAssistant()) {
                productCountSubject.setParameter(model.getTotal());
            }
            // With 9999 cached and a total of 10005 this is true, and the incremented pageIndex is
            // what requestNextPage then asks for.
            hasNextPage = (cache.size() < model.getTotal());
            pageIndex++;
        }
    }

    /**
     * The flag is ignored. Any sell update reloads the whole list from page 0.
     */
    private void resetAndRefreshProducts(Boolean isVisible) throws Exception {
        pageIndex = 0;
        requestProductList();
    }

    /**
     * Adds the message type and the current user, serialised under "user". Callers add their own
     * fields after this.
     */
    public final JsonObject createRequest(String messageType) {
        JsonObject data = new JsonObject();
        data.addProperty(MESSAGE_TYPE_KEY, messageType);
        data.add("user", LPJsonUtils.toJsonObject(getLPSDKContext().getCurrentUser()));
        return data;
    }

    /**
     * Reads from a copy of the map. Teacher and assistant get every product, while students get
     * only products marked on shelf, in cache order.
     */
    public final List<LPLiveProductModel> getVisibleProducts(Map<String, LPLiveProductModel> parameter) {
        Map<String, LPLiveProductModel> cache = new LinkedHashMap<>(parameter);
        List<LPLiveProductModel> models = new ArrayList<>();
        if (getLPSDKContext().isTeacherOrAssistant()) {
            models.addAll(cache.values());
        } else {
            for (Map.Entry<String, LPLiveProductModel> entry : cache.entrySet()) {
                LPLiveProductModel productModel = entry.getValue();
                if (productModel.isOnShelf()) {
                    models.add(productModel);
                }
            }
        }
        return models;
    }

    /**
     * Created on first call and kept in likeObservable, so later calls return the same observable
     * for LIKE_KEY messages from the room server. The three gift getters below follow the same
     * pattern.
     */
    public final Observable<LPResLiveLikeModel> getLikeResponseObservable() {
        if (likeObservable == null) {
            LPWSResponseEmitter<LPResLiveLikeModel> lpwsResponseEmitter = new LPWSResponseEmitter<>(getLPSDKContext().getRoomServer(), LPResLiveLikeModel.class, LIKE_KEY);
            likeObservable = LPObservable.create(lpwsResponseEmitter);
        }
        return likeObservable;
    }

    public final Observable<LPResLiveGiftModel> getGiftResponseObservable() {
        if (giftObservable == null) {
            LPWSResponseEmitter<LPResLiveGiftModel> lpwsResponseEmitter = new LPWSResponseEmitter<>(getLPSDKContext().getRoomServer(), LPResLiveGiftModel.class, GIFT_RES_KEY);
            giftObservable = LPObservable.create(lpwsResponseEmitter);
        }
        return giftObservable;
    }

    public final Observable<LPResLiveGiftBroadcastModel> getGiftBroadcastObservable() {
        if (giftBroadcastObservable == null) {
            LPWSResponseEmitter<LPResLiveGiftBroadcastModel> lpwsResponseEmitter = new LPWSResponseEmitter<>(getLPSDKContext().getRoomServer(), LPResLiveGiftBroadcastModel.class, GIFT_BROADCAST_KEY);
            giftBroadcastObservable = LPObservable.create(lpwsResponseEmitter);
        }
        return giftBroadcastObservable;
    }

    /**
     * Listens for GIFT_TEACHER_MSG_KEY. start() subscribes here before requestGiftTeacherMessage
     * sends GIFT_TEACHER_REQ_KEY.
     */
    public final Observable<LPResLiveGiftAllModel> getGiftAllResponseObservable() {
        if (giftAllObservable == null) {
            LPWSResponseEmitter<LPResLiveGiftAllModel> lpwsResponseEmitter = new LPWSResponseEmitter<>(getLPSDKContext().getRoomServer(), LPResLiveGiftAllModel.class, GIFT_TEACHER_MSG_KEY);
            giftAllObservable = LPObservable.create(lpwsResponseEmitter);
        }
        return giftAllObservable;
    }


    /**
     * Each stays null until its getter runs for the first time.
     */
    public Observable<LPResLiveLikeModel> likeObservable;
    public Observable<LPResLiveGiftModel> giftObservable;
    public Observable<LPResLiveGiftAllModel> giftAllObservable;
    public Observable<LPResLiveGiftBroadcastModel> giftBroadcastObservable;

    @Override
    public int getLiveShowType() {
        // Returns the room info's enableLiveSell value unchanged.
        return getLPSDKContext().getRoomInfo().enableLiveSell;
    }

    @Override
    public Observable<List<LPLiveGiftModel>> getObservableOfSendGift() {
        // Returns the subject itself. A later start() replaces it, and subscribers of the old one
        // are not moved over.
        return sendGiftSubject;
    }

    @Override
    public Observable<Integer> getObservableOfLiveLikeCountChange() {
        return likeCountSubject.newObservableOfParameterChanged().toObservable();
    }

    @Override
    public int getLiveLikeCount() {
        return likeCountSubject.getParameter();
    }

    @Override
    public Observable<Map<Integer, LPLiveGiftModel>> getObservableOfGiftChange() {
        return giftSubject.newObservableOfParameterChanged().toObservable();
    }

    @Override
    public Map<Integer, LPLiveGiftModel> getGiftAll() {
        // A shallow copy: callers can change the returned map without touching giftSubject's, but
        // the gift models inside are shared.
        return new HashMap<>(giftSubject.getParameter());
    }

    @Override
    public Observable<LPLiveProductModel> getObservableOfProductExplain() {
        return explainProductSubject.newObservableOfParameterChanged().toObservable();
    }

    @Override
    public LPLiveProductModel getExplainProduct() {
        return explainProductSubject.getParameter();
    }

    @Override
    public boolean isProductVisible() {
        // False until a shelf update has pushed a value, and false while that value is false.
        return productVisibleSubject.getValue() != null && productVisibleSubject.getValue();
    }

    @Override
    public void setProductVisible(boolean isVisible) {
        // Before any shelf update, builds one from the current shelfIds, with 0 and an empty
        // product id. The stored model's enable is changed in place before it is broadcast with
        // the cache flag set.
        if (shelfUpdateModel == null) {
            shelfUpdateModel = new LPResShelfUpdateModel(shelfIds, 0, "");
        }
        shelfUpdateModel.enable = isVisible;
        getLPSDKContext().getGlobalVM().sendBroadCast(PRODUCT_SHELF_CHANGE_KEY, shelfUpdateModel, true);
    }

    @Override
    public Observable<Boolean> getObservableOfProductVisible() {
        return productVisibleSubject;
    }

    @Override
    public void requestSendGift(LPLiveGiftModel liveGiftModel) {
        // A null gift or a count of zero or below is ignored and nothing is sent.
        if (liveGiftModel == null || liveGiftModel.getCount() <= 0) {
            return;
        }
        JsonObject data = createRequest(GIFT_REQ_KEY);
        data.add("gift", LPJsonUtils.toJsonObject(liveGiftModel));
        getLPSDKContext().getRoomServer().sendRequest(data);
    }

    @Override
    public void requestSendLiveLike(int likeCount) {
        // Counts of zero or below are ignored and nothing is sent.
        if (likeCount <= 0) {
            return;
        }
        JsonObject data = createRequest(LIKE_REQ_KEY);
        data.addProperty("like_count", likeCount);
        getLPSDKContext().getRoomServer().sendRequest(data);
    }

    @Override
    public void requestLiveLikeCount() {
        JsonObject data = createRequest(LIKE_COUNT_REQ_KEY);
        getLPSDKContext().getRoomServer().sendRequest(data);
    }

    @Override
    public void requestExplainProduct(String productId) {
        // Only teacher or assistant can choose the explained product; students return without
        // sending.
        if (!getLPSDKContext().isTeacherOrAssistant()) {
            return;
        }
        // A non-empty id is broadcast only when it is in shelfIds. An empty id is always
        // broadcast, and handleShelfUpdate turns it into a cleared explained product. Copying
        // enable keeps visibility unchanged.
        if (!TextUtils.isEmpty(productId)) {
            boolean isProductExist = false;
            for (String id : shelfIds) {
                if (TextUtils.equals(id, productId)) {
                    isProductExist = true;
                    break;
                }
            }
            if (isProductExist) {
                LPResShelfUpdateModel model = new LPResShelfUpdateModel(this.shelfIds, productId);
                model.enable = shelfUpdateModel.enable;
                getLPSDKContext().getGlobalVM().sendBroadCast(PRODUCT_SHELF_CHANGE_KEY, model, true);
            }
        } else {
            LPResShelfUpdateModel model = new LPResShelfUpdateModel(this.shelfIds, productId);
            model.enable = shelfUpdateModel.enable;
            getLPSDKContext().getGlobalVM().sendBroadCast(PRODUCT_SHELF_CHANGE_KEY, model, true);
        }
    }

    @Override
    public void requestChangeShelfState(String productId, boolean isOnShelf) {
        if (!getLPSDKContext().isTeacherOrAssistant()) {
            return;
        }
        Map<String, LPLiveProductModel> productCache = new HashMap<>(this.sellProductsSubject.getParameter());
        List<String> shelfProducts = new ArrayList<>();
        for (Map.Entry<String, LPLiveProductModel> entry : productCache.entrySet()) {
            if (isOnShelf) {
                if (entry.getValue().isOnShelf() || productId.equals(entry.getKey())) {
                    shelfProducts.add(entry.getKey());
                }
            } else {
                if (entry.getValue().isOnShelf() && !productId.equals(entry.getKey())) {
                    shelfProducts.add(entry.getKey());
                }
            }
        }
        // This local array shadows the field. The field itself only changes when the resulting
        // shelf update arrives.
        String[] shelfIds = new String[shelfProducts.size()];
        for (int i = 0, size = shelfIds.length; i < size; i++) {
            shelfIds[i] = shelfProducts.get(i);
        }
        LPResShelfUpdateModel model = new LPResShelfUpdateModel(shelfIds, isOnShelf ? 1 : 0, productId);
        // Enable and refProductId are carried over from the last update, so changing the shelf
        // does not change visibility or the explained product.
        if (shelfUpdateModel != null) {
            model.enable = shelfUpdateModel.enable;
            model.refProductId = shelfUpdateModel.refProductId;
        }
        getLPSDKContext().getGlobalVM().sendBroadCast(PRODUCT_SHELF_CHANGE_KEY, model, true);
    }

    @Override
    public int getProductCount() {
        return productCountSubject.getParameter();
    }

    @Override
    public Observable<Integer> getObservableOfProductCount() {
        return productCountSubject.newObservableOfParameterChanged().toObservable();
    }

    @Override
    public List<LPLiveProductModel> getSellProductsAll() {
        // Applies the same role-based filter as getObservableOfSellProducts to the current cache.
        return getVisibleProducts(sellProductsSubject.getParameter());
    }

    @Override
    public void refreshProductList() {
        // Page 0 makes handleSellProducts replace the cache rather than add to it.
        pageIndex = 0;
        requestProductList();
    }

    @Override
    public void requestNextPage() {
        // hasNextPage is false until a page response reports more products, so this does nothing
        // before the first response.
        if (!hasNextPage) {
            return;
        }
        requestProductList();
    }

    @Override
    public Observable<List<LPLiveProductModel>> getObservableOfSellProducts() {
        // Each change of the cache is mapped to the list that is visible to this user's role.
        return sellProductsSubject.newObservableOfParameterChanged().toObservable().map(this::getVisibleProducts);
    }

    @Override
    public void start() {
        // The subjects are created here rather than in the constructor, so each start() gives new
        // ones after destroy() has completed the old ones.
        sendGiftSubject = PublishSubject.create();
        productVisibleSubject = BehaviorSubject.create();
        pageIndex = 0;
        requestProductList();
        compositeDisposable.add(getLikeResponseObservable().subscribe(this::updateLikeCount));
        compositeDisposable.add(getGiftResponseObservable().subscribe(this::handleLiveGift));
        compositeDisposable.add(getGiftBroadcastObservable().filter(model -> model.getGiftList() != null).subscribe(this::handleGiftBroadcast));
        compositeDisposable.add(getGiftAllResponseObservable().subscribe(this::handleGiftAll));

        // Sent after the gift-all subscription exists, so the reply is not missed.
        requestGiftTeacherMessage();

        // Cached and live shelf broadcasts go through the same handler. Values that are empty
        // after conversion to a string are dropped. A JSON string value is parsed as text, and any
        // other value is converted to a JSON object first.
        compositeDisposable.add(getLPSDKContext().getGlobalVM()
                .getPublishSubjectForBroadcastCacheRev()
                .mergeWith(getLPSDKContext().getGlobalVM().getPublishSubjectForBroadcastRev())
                .filter(model -> PRODUCT_SHELF_CHANGE_KEY.equals(model.key))
                .filter(messageRequestPair -> {
                    Object value = messageRequestPair.value;
                    if (value instanceof JsonPrimitive) {
                        return !TextUtils.isEmpty(((JsonPrimitive) value).getAsString());
                    } else {
                        return !TextUtils.isEmpty(LPJsonUtils.toJsonObject(value).toString());
                    }
                })
                .map(model -> {
                    Object value = model.value;
                    if (value instanceof JsonPrimitive) {
                        return LPJsonUtils.parseString(((JsonPrimitive) value).getAsString(), LPResShelfUpdateModel.class);
                    } else {
                        return LPJsonUtils.parseJsonObject(LPJsonUtils.toJsonObject(value), LPResShelfUpdateModel.class);
                    }
                })
                .subscribe(this::handleShelfUpdate));
        // Asked only after the subscription above is in place, so the cached shelf state is
        // received.
        getLPSDKContext().getGlobalVM().requestBroadcastCache(PRODUCT_SHELF_CHANGE_KEY);

        compositeDisposable.add(getLPSDKContext().getGlobalVM().getObservableOfSellUpdate().subscribe(this::resetAndRefreshProducts));
    }

    @Override
    public void destroy() {
        super.destroy();
        // Subscribers of both subjects get onComplete, and pending shelf ids are forgotten.
        sendGiftSubject.onComplete();
        productVisibleSubject.onComplete();
        pendingShelfIds.clear();
    }

    public final void requestGiftTeacherMessage() {
        JsonObject data = new JsonObject();
        data.addProperty(MESSAGE_TYPE_KEY, GIFT_TEACHER_REQ_KEY);
        getLPSDKContext().getRoomServer().sendRequest(data);
    }

    /**
     * Any earlier detail request is released before the new one is tracked, so at most one is held
     * in productDetailDisposable.
     */
    public final void requestProductDetail(String productId) {
        // At most one detail request is tracked at a time, and a newer request always replaces the
        // older one.
        if (productDetailDisposable != null) {
            compositeDisposable.remove(productDetailDisposable);
            productDetailDisposable = null;
        }
        productDetailDisposable = getLPSDKContext()
                .getWebServer()
                .getGoodInfo(getLPSDKContext().getRoomToken(), getLPSDKContext().getPartnerId(), String.valueOf(getLPSDKContext().getRoomInfo().roomId), productId)
                .subscribe(this::handleExplainProduct);
        compositeDisposable.add(productDetailDisposable);
    }

    /**
     * Drops any earlier list request before sending the new one. The current pageIndex is used,
     * and the response goes to handleSellProducts, which advances or resets pageIndex.
     */
    public final void requestProductList() {
        if (productDisposable != null) {
            compositeDisposable.remove(productDisposable);
            productDisposable = null;
        }
        productDisposable = getLPSDKContext().getWebServer()
                .getGoodsList(String.valueOf(getLPSDKContext().getRoomInfo().roomId), pageIndex, PAGE_SIZE)
                .subscribe(this::handleSellProducts);
        compositeDisposable.add(productDisposable);
    }

}
