/*
 * Tests LPLiveShowViewModel against two local MockWebServer instances: one answers the
 * product-list HTTP API, and the other upgrades to a WebSocket acting as the room server,
 * recording what the SDK sends. setUp only sets room 42 and connects. Each test then calls start,
 * which sets a user "me" of the given type, queues the first product page and builds the view
 * model, which requests that page at once. Tests push room messages through roomSocket to drive
 * likes, gifts and shelf state. They read outgoing messages with receive and check the view
 * model's counts and lists with await.
 */
package com.baijiayun.livecore.viewmodels.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baijiayun.livecore.context.LPConstants;
import com.baijiayun.livecore.context.LPSDKContext;
import com.baijiayun.livecore.models.LPLiveGiftModel;
import com.baijiayun.livecore.models.LPLiveProductModel;
import com.baijiayun.livecore.models.LPRoomInfo;
import com.baijiayun.livecore.models.LPUserModel;
import com.baijiayun.livecore.network.LPWebServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import io.reactivex.observers.TestObserver;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class LPLiveShowViewModelTest {
    private final MockWebServer http = new MockWebServer();
    private final MockWebServer room = new MockWebServer();
    /**
     * Every message the SDK sends over the room socket, added on the mock server's thread in
     * arrival order.
     */
    private final BlockingQueue<JsonObject> roomReceived = new LinkedBlockingQueue<>();
    /**
     * volatile because onOpen sets it on the mock server's thread while setUp polls it.
     */
    private volatile WebSocket roomSocket;
    private LPSDKContext sdkContext;

    @Before
    public void setUp() throws Exception {
        // One upgrade response is enqueued, so only the first connection becomes the room socket.
        room.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                roomSocket = webSocket;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                roomReceived.add(JsonParser.parseString(text).getAsJsonObject());
            }
        }));
        sdkContext = new LPSDKContext(RuntimeEnvironment.getApplication(),
                LPWebServer.getNewInstance(RuntimeEnvironment.getApplication(), http.url("/").toString(), "v1"));
        LPRoomInfo roomInfo = new LPRoomInfo();
        roomInfo.roomId = 42;
        sdkContext.setRoomInfo(roomInfo);
        // Same mock server URL with the scheme changed from http to ws.
        sdkContext.getRoomServer().connect(room.url("/").toString().replace("http", "ws"));
        // Tests send on roomSocket and tearDown closes it, so setUp waits for it.
        await(() -> roomSocket != null);
    }

    @After
    public void tearDown() throws Exception {
        roomSocket.close(1000, null);
        http.shutdown();
        room.shutdown();
    }

    /**
     * Sending likes emits live_like_req with like_count 3; an incoming live_like sets the count to
     * its total_count of 10.
     */
    @Test
    public void likeMessageUpdatesTheCount() throws Exception {
        LPLiveShowViewModel vm = start(LPConstants.LPUserType.Student, products(0));
        vm.requestSendLiveLike(3);
        assertEquals(3, receive("live_like_req").get("like_count").getAsInt());
        roomSocket.send("{\"message_type\":\"live_like\",\"total_count\":10}");
        await(() -> vm.getLiveLikeCount() == 10);
    }

    /**
     * Headlines emit three times: for the accepted result of 2, the accepted result of 3, and the
     * second broadcast reduced to u2's gift. The result-1 answer and the broadcast holding only
     * the user's own gift add nothing. The stored total reads 2 + 3 = 5, without the rejected 9.
     */
    @Test
    public void giftsAddUpPerIdAndOwnBroadcastGiftsAreLeftOut() throws Exception {
        LPLiveShowViewModel vm = start(LPConstants.LPUserType.Student, products(0));
        TestObserver<List<LPLiveGiftModel>> headlines = vm.getObservableOfSendGift().test();
        vm.requestSendGift(new LPLiveGiftModel(1, 2));
        JsonObject sent = receive("live_gift_req").getAsJsonObject("gift");
        assertEquals(1, sent.get("gift_id").getAsInt());
        assertEquals(2, sent.get("count").getAsInt());

        roomSocket.send("{\"message_type\":\"live_gift_res\",\"result\":0,\"gift\":" + gift(1, 2, "me") + "}");
        roomSocket.send("{\"message_type\":\"live_gift_res\",\"result\":1,\"gift\":" + gift(1, 9, "me") + "}");
        roomSocket.send("{\"message_type\":\"live_gift_broadcast\",\"gift_list\":[" + gift(2, 1, "me") + "]}");
        roomSocket.send("{\"message_type\":\"live_gift_res\",\"result\":0,\"gift\":" + gift(1, 3, "me") + "}");
        roomSocket.send("{\"message_type\":\"live_gift_broadcast\",\"gift_list\":["
                + gift(2, 1, "me") + "," + gift(2, 4, "u2") + "]}");
        await(() -> headlines.valueCount() == 3);

        assertEquals(2, headlines.values().get(0).get(0).getCount());
        assertEquals(3, headlines.values().get(1).get(0).getCount());
        List<LPLiveGiftModel> broadcast = headlines.values().get(2);
        assertEquals(1, broadcast.size());
        assertEquals("u2", broadcast.get(0).getUserId());
        assertEquals(5, vm.getGiftAll().get(1).getCount());
    }

    /**
     * First page 0 brings 2 of 3 products. Page 1 comes back empty, so the view model requests
     * page 0 again and gets all three. After that hasNextPage is false, and the last
     * requestNextPage sends nothing, keeping the count at 3. A teacher's shelf change goes out as
     * broadcast_send with the shelf key and the product ids.
     */
    @Test
    public void productPagesLoadAndRestartOnAnEmptyPage() throws Exception {
        LPLiveShowViewModel vm = start(LPConstants.LPUserType.Teacher, products(3, "p1", "p2"));
        await(() -> vm.getSellProductsAll().size() == 2);
        HttpUrl first = takeForm();
        assertEquals("/appapi/room/getRoomGoodsList", first.encodedPath());
        // Product pages count from 0.
        assertEquals("0", first.queryParameter("page"));
        assertEquals(3, vm.getProductCount());

        http.enqueue(ok(products(3)));
        http.enqueue(ok(products(3, "p1", "p2", "p3")));
        vm.requestNextPage();
        await(() -> ids(vm.getSellProductsAll()).equals("p1,p2,p3"));
        assertEquals("1", takeForm().queryParameter("page"));
        assertEquals("0", takeForm().queryParameter("page"));
        assertFalse(vm.hasNextPage);
        // No response is queued for this call, and the final count of 3 shows it sent no request.
        vm.requestNextPage();

        vm.requestChangeShelfState("p2", true);
        JsonObject shelf = receive("broadcast_send");
        assertEquals(LPLiveShowViewModel.PRODUCT_SHELF_CHANGE_KEY, shelf.get("key").getAsString());
        assertEquals("[\"p2\"]", shelf.getAsJsonObject("value").get("shelf_ids").toString());
        assertEquals(3, http.getRequestCount());
    }

    /**
     * A student loads the first page, which moves pageIndex to 1, but sees no product until a
     * shelf message. With ids p1, p3 and p9, only the two loaded ones count, since p9 is not in
     * the page. The cached form later replaces the set with p2 and sets visibility to false.
     */
    @Test
    public void shelfBroadcastMarksProductsOnAndOffAndCountsThemForAStudent() throws Exception {
        LPLiveShowViewModel vm = start(LPConstants.LPUserType.Student, products(3, "p1", "p2", "p3"));
        await(() -> vm.pageIndex == 1);
        assertTrue(vm.getSellProductsAll().isEmpty());

        sendShelf("broadcast_receive", JsonParser.parseString("{\"enable\":true,\"shelf_ids\":[\"p1\",\"p3\",\"p9\"]}"));
        await(() -> vm.getProductCount() == 2);
        assertEquals("p1,p3", ids(vm.getSellProductsAll()));
        assertTrue(vm.isProductVisible());

        // Here `value` is a JSON string holding the object, not the object itself as in
        // broadcast_receive.
        sendShelf("broadcast_cache_res", new JsonPrimitive("{\"enable\":false,\"shelf_ids\":[\"p2\"]}"));
        await(() -> vm.getProductCount() == 1);
        assertEquals("p2", ids(vm.getSellProductsAll()));
        assertFalse(vm.isProductVisible());
    }

    /**
     * For a student, the shelf change and explain requests send nothing, so the next room message
     * after the startup cache request is live_like_count_req.
     */
    @Test
    public void teacherOnlyRequestsSendNothingForAStudent() throws Exception {
        LPLiveShowViewModel vm = start(LPConstants.LPUserType.Student, products(1, "p1"));
        // Consumes the broadcast_cache_req a student's view model sends at startup.
        receive("broadcast_cache_req");
        vm.requestChangeShelfState("p1", true);
        vm.requestExplainProduct("p1");
        vm.requestLiveLikeCount();
        assertEquals("live_like_count_req", roomReceived.poll(5, TimeUnit.SECONDS).get("message_type").getAsString());
    }

    /** Builds the view model for a user of that type; it asks for the first product page at once. */
    private LPLiveShowViewModel start(LPConstants.LPUserType type, String firstPage) {
        LPUserModel user = new LPUserModel();
        // "me" matches the user_id in the gift test, so those gifts count as the user's own.
        user.userId = "me";
        user.type = type;
        sdkContext.setCurrentUser(user);
        // Queued before construction because the constructor requests the first page right away.
        http.enqueue(ok(firstPage));
        return new LPLiveShowViewModel(sdkContext);
    }

    /**
     * Builds a shelf-change message with the given type and value, under PRODUCT_SHELF_CHANGE_KEY.
     */
    private void sendShelf(String messageType, JsonElement value) {
        JsonObject message = new JsonObject();
        message.addProperty("message_type", messageType);
        message.addProperty("key", LPLiveShowViewModel.PRODUCT_SHELF_CHANGE_KEY);
        message.add("value", value);
        roomSocket.send(message.toString());
    }

    private static String gift(int giftId, int count, String userId) {
        return "{\"gift_id\":" + giftId + ",\"count\":" + count + ",\"user_id\":\"" + userId + "\"}";
    }

    /**
     * Each id becomes an object with only an `id` field; `total` is the product count the server
     * reports, e.g. 3 for two listed ids.
     */
    private static String products(int total, String... ids) {
        return "{\"list\":[" + Arrays.stream(ids).map(id -> "{\"id\":\"" + id + "\"}")
                .collect(Collectors.joining(",")) + "],\"total\":" + total + "}";
    }

    /**
     * Success envelope: err_no 0, an empty message, and `data` inserted as raw JSON.
     */
    private static MockResponse ok(String data) {
        return new MockResponse().setBody("{\"err_no\":0,\"message\":\"\",\"data\":" + data + "}");
    }

    private static String ids(List<LPLiveProductModel> products) {
        return products.stream().map(LPLiveProductModel::getId).collect(Collectors.joining(","));
    }

    /** The next request, with its form body read as the query. */
    private HttpUrl takeForm() throws InterruptedException {
        RecordedRequest request = http.takeRequest(5, TimeUnit.SECONDS);
        return HttpUrl.get(request.getRequestUrl() + "?" + request.getBody().readUtf8());
    }

    /** The next room-server message of this type; others before it are passed over. */
    private JsonObject receive(String messageType) throws InterruptedException {
        // poll returns null after 5 seconds, and reading its type then throws, failing the test.
        JsonObject message = roomReceived.poll(5, TimeUnit.SECONDS);
        while (!message.get("message_type").getAsString().equals(messageType)) {
            message = roomReceived.poll(5, TimeUnit.SECONDS);
        }
        return message;
    }

    /**
     * Polls every 10 ms for up to 5 seconds, running main-looper tasks between tries so callbacks
     * posted there are delivered.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
