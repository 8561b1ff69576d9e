/*
 * Drives LPCloudFileViewModel against two local MockWebServer instances: `http` answers the HTTP
 * API with canned JSON envelopes, and `room` upgrades to a WebSocket that acts as the room server
 * and records every message the SDK sends. setUp builds an LPSDKContext aimed at both, with a
 * teacher user "n1", room 42, an organization-user config, a token and an error listener that
 * fills `errors`. It waits for the socket to open before creating the view model. Each test queues
 * responses in the order the view model will ask for them, then triggers an action and polls with
 * await. Finally it reads each request back through takeForm to check its form fields.
 */
package com.baijiayun.livecore.viewmodels.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baijiahulian.common.networkv2.BJProgressCallback;
import com.baijiahulian.common.networkv2.BJResponse;
import com.baijiahulian.common.networkv2.HttpException;
import com.baijiayun.livecore.context.LPConstants;
import com.baijiayun.livecore.context.LPError;
import com.baijiayun.livecore.context.LPSDKContext;
import com.baijiayun.livecore.models.LPEnterRoomConfig;
import com.baijiayun.livecore.models.LPRoomInfo;
import com.baijiayun.livecore.models.LPUploadingDocumentModel;
import com.baijiayun.livecore.models.LPUserModel;
import com.baijiayun.livecore.models.file.cloudfile.LPCloudFileModel;
import com.baijiayun.livecore.network.LPWebServer;
import com.baijiayun.livecore.utils.LPJsonUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import io.reactivex.plugins.RxJavaPlugins;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class LPCloudFileViewModelTest {
    /**
     * Serves enqueued responses strictly in order, so tests queue each answer before the call that
     * needs it.
     */
    private final MockWebServer http = new MockWebServer();
    /**
     * Its one enqueued response upgrades to a WebSocket, so only the first connection here becomes
     * the room socket.
     */
    private final MockWebServer room = new MockWebServer();
    /**
     * Filled on the mock server's thread with each text frame the SDK sends, in arrival order.
     */
    private final BlockingQueue<JsonObject> roomReceived = new LinkedBlockingQueue<>();
    private final BlockingQueue<LPError> errors = new LinkedBlockingQueue<>();
    /**
     * volatile because onOpen sets it on the mock server's thread while setUp polls it on the test
     * thread.
     */
    private volatile WebSocket roomSocket;
    private LPSDKContext sdkContext;
    private LPUserModel user;
    private LPCloudFileViewModel vm;

    @Before
    public void setUp() throws Exception {
        room.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                roomSocket = webSocket;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Each frame is parsed as a JSON object, so every room message the SDK sends must
                // be a JSON object.
                roomReceived.add(JsonParser.parseString(text).getAsJsonObject());
            }
        }));
        sdkContext = new LPSDKContext(RuntimeEnvironment.getApplication(),
                LPWebServer.getNewInstance(RuntimeEnvironment.getApplication(), http.url("/").toString(), "v1"));
        user = new LPUserModel();
        user.number = "n1";
        user.name = "Ann";
        user.type = LPConstants.LPUserType.Teacher;
        sdkContext.setCurrentUser(user);
        LPRoomInfo roomInfo = new LPRoomInfo();
        roomInfo.roomId = 42;
        sdkContext.setRoomInfo(roomInfo);
        LPEnterRoomConfig config = new LPEnterRoomConfig();
        // uploadOnlyForOrganizationUsers toggles this flag to show that uploads depend on it.
        config.userData.isOrganizationUser = true;
        sdkContext.setEnterRoomConfig(config);
        sdkContext.setRoomToken("tok");
        sdkContext.setRoomErrorListener(errors::add);
        sdkContext.getRoomServer().connect(room.url("/").toString().replace("http", "ws"));
        // Tests send on roomSocket and tearDown closes it, so it must exist before any test runs.
        await(() -> roomSocket != null);
        vm = new LPCloudFileViewModel(sdkContext);
    }

    @After
    public void tearDown() throws Exception {
        // 1000 is the WebSocket normal-closure code.
        roomSocket.close(1000, null);
        http.shutdown();
        room.shutdown();
    }

    /**
     * Opens Slides, then 2024, goes back to record 0, then refreshes; dirRecordList holds the
     * opened folders, and going back to index 0 keeps only "Slides" and reloads its finder id f1.
     */
    @Test
    public void browsesRootFolderBackAndRefresh() throws Exception {
        http.enqueue(page(2, folder("f1", "Slides"), file("a.pdf")));
        vm.requestCloudFileAll();
        await(() -> names(vm.getCloudFileList()).equals("Slides,a.pdf"));
        HttpUrl root = takeForm();
        assertEquals("/appapi/doc/cloudFileListV2", root.encodedPath());
        // The root listing sends an empty parent_finder_id, not a missing one.
        assertEquals("", root.queryParameter("parent_finder_id"));
        assertEquals("n1", root.queryParameter("user_number"));

        http.enqueue(page(2, folder("f2", "2024"), file("b.pdf")));
        // Element 0 is the folder Slides, because the page lists it first.
        vm.requestCloudFileInDir(vm.getCloudFileList().get(0));
        await(() -> names(vm.getCloudFileList()).equals("2024,b.pdf"));
        assertEquals("f1", takeForm().queryParameter("parent_finder_id"));

        http.enqueue(page(1, file("c.pdf")));
        vm.requestCloudFileInDir(vm.getCloudFileList().get(0));
        await(() -> names(vm.getCloudFileList()).equals("c.pdf"));
        assertEquals("f2", takeForm().queryParameter("parent_finder_id"));
        assertEquals("Slides,2024", names(vm.dirRecordList.getParameter()));

        http.enqueue(page(2, folder("f2", "2024"), file("b.pdf")));
        // Its answer is queued first because going back reloads folder f1 over HTTP.
        vm.requestBackDirRecord(0);
        await(() -> names(vm.getCloudFileList()).equals("2024,b.pdf"));
        assertEquals("f1", takeForm().queryParameter("parent_finder_id"));
        assertEquals("Slides", names(vm.dirRecordList.getParameter()));

        http.enqueue(page(3, folder("f2", "2024"), file("b.pdf"), file("d.pdf")));
        vm.onRefresh();
        await(() -> names(vm.getCloudFileList()).equals("2024,b.pdf,d.pdf"));
        HttpUrl refresh = takeForm();
        assertEquals("f1", refresh.queryParameter("parent_finder_id"));
        // Refresh starts again from page 1 of the current folder and leaves the path as it was.
        assertEquals("1", refresh.queryParameter("page"));
        assertEquals("Slides", names(vm.dirRecordList.getParameter()));
    }

    /**
     * With page size 2 and total 5, pages 1, 2 and 3 bring 2, 2 and 1 files. Once all five are
     * loaded, hasMore is false, and a fourth call returns error -63 without sending anything,
     * which the request count of 3 confirms.
     */
    @Test
    public void nextPageUntilHasMoreTurnsFalse() throws Exception {
        vm.initPageSize(2);
        http.enqueue(page(5, file("a.pdf"), file("b.pdf")));
        http.enqueue(page(5, file("c.pdf"), file("d.pdf")));
        http.enqueue(page(5, file("e.pdf")));
        vm.requestCloudFileAll();
        await(() -> vm.getCloudFileList().size() == 2);
        // null means the next-page request was started, not refused.
        assertNull(vm.loadNextPage(null));
        await(() -> vm.getCloudFileList().size() == 4);
        assertTrue(vm.hasMore);
        assertNull(vm.loadNextPage(null));
        await(() -> names(vm.getCloudFileList()).equals("a.pdf,b.pdf,c.pdf,d.pdf,e.pdf") && !vm.hasMore);
        assertEquals(-63, vm.loadNextPage(null).getCode());
        // The recorded requests are read after all calls, since the server keeps them in arrival
        // order.
        for (String page : new String[]{"1", "2", "3"}) {
            HttpUrl request = takeForm();
            assertEquals(page, request.queryParameter("page"));
            assertEquals("2", request.queryParameter("page_size"));
        }
        assertEquals(3, http.getRequestCount());
    }

    /**
     * A search sends `query` and no parent_finder_id, and makes the path a single record. Refresh
     * repeats the same query, and a folder opened from the results becomes a second record after
     * it.
     */
    @Test
    public void searchMakesThePathOneRecordAndRefreshRunsItAgain() throws Exception {
        http.enqueue(page(1, file("report.pdf")));
        vm.requestSearchFile("report", true);
        await(() -> names(vm.getCloudFileList()).equals("report.pdf"));
        HttpUrl search = takeForm();
        assertEquals("report", search.queryParameter("query"));
        assertNull(search.queryParameter("parent_finder_id"));
        assertEquals(1, vm.dirRecordList.getParameter().size());

        http.enqueue(page(2, folder("f3", "reports"), file("report.pdf")));
        vm.onRefresh();
        await(() -> vm.getCloudFileList().size() == 2);
        assertEquals("report", takeForm().queryParameter("query"));

        // A folder among the results opens under the search record.
        http.enqueue(page(1, file("q1.pdf")));
        // After the refresh, element 0 is the folder "reports" with finder id f3.
        vm.requestCloudFileInDir(vm.getCloudFileList().get(0));
        await(() -> names(vm.getCloudFileList()).equals("q1.pdf"));
        assertEquals("f3", takeForm().queryParameter("parent_finder_id"));
        assertEquals("reports", vm.dirRecordList.getParameter().get(1).getName());
    }

    /**
     * A zero err_no removes the entry whose fid was given. A non-zero err_no leaves the list as it
     * was and reports -64 through the room error listener, with the server message at the end of
     * the text.
     */
    @Test
    public void deleteRemovesTheFileOrTellsTheErrorListenerMinus64() throws Exception {
        http.enqueue(page(2, file("a.pdf"), file("b.pdf")));
        vm.requestCloudFileAll();
        await(() -> vm.getCloudFileList().size() == 2);
        takeForm();

        // A data of null is enough for the delete to count as done.
        http.enqueue(ok("null"));
        vm.deleteCloudFile("a.pdf");
        await(() -> names(vm.getCloudFileList()).equals("b.pdf"));
        HttpUrl delete = takeForm();
        assertEquals("/appapi/doc/deleteCloudFile", delete.encodedPath());
        assertEquals("a.pdf", delete.queryParameter("fid"));
        assertEquals("42", delete.queryParameter("room_id"));

        http.enqueue(new MockResponse().setBody("{\"err_no\":5,\"message\":\"in use\",\"data\":null}"));
        vm.deleteCloudFile("b.pdf");
        // The failure arrives through the listener set in setUp, so it is read from the queue with
        // a timeout.
        LPError error = errors.poll(5, TimeUnit.SECONDS);
        assertEquals(-64, error.getCode());
        assertTrue(error.getMessage().endsWith("in use"));
        assertEquals("b.pdf", names(vm.getCloudFileList()));
    }

    /**
     * The answer maps each fid to its image info, and the view model turns it into a doc_add room
     * message carrying fid, total_pages and the current user's name. An empty answer must end the
     * request chain without an unhandled Rx error. An assistant whose admin_auth denies
     * document_upload gets -13 at once, with no HTTP request.
     */
    @Test
    public void addToDocumentsSendsDocAddAndRefusesAnAssistantWithoutUploadRights() throws Exception {
        LPCloudFileModel file = LPJsonUtils.gson.fromJson(file("a.pdf"), LPCloudFileModel.class);
        http.enqueue(ok("{\"a.pdf\":[{\"width\":800,\"height\":600,\"url_prefix\":\"u\",\"total_pages\":3,\"is_doc\":true}]}"));
        assertNull(vm.requestAddCloudFile(file));
        JsonObject docAdd;
        // The SDK may send other room messages first, so they are skipped until doc_add arrives.
        do {
            docAdd = nextRoomMessage();
        } while (!docAdd.get("message_type").getAsString().equals("doc_add"));
        JsonObject doc = docAdd.getAsJsonObject("doc");
        assertEquals("a.pdf", doc.get("fid").getAsString());
        assertEquals(3, doc.get("total_pages").getAsInt());
        assertEquals("Ann", doc.get("user_name").getAsString());
        assertEquals("a.pdf", takeForm().queryParameter("fids"));

        // An answer without the file's images is no unhandled error.
        List<Throwable> unhandled = new CopyOnWriteArrayList<>();
        // Collects errors RxJava would route to its global handler; reset below so later tests
        // keep the default handler.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        http.enqueue(ok("{}"));
        assertNull(vm.requestAddCloudFile(file));
        takeForm();
        // Waits until the request chain has ended, so every error it could raise has already
        // happened before the check.
        await(() -> vm.refreshDisposable.isDisposed());
        RxJavaPlugins.reset();
        assertEquals(Collections.emptyList(), unhandled);

        user.type = LPConstants.LPUserType.Assistant;
        CountDownLatch rightsSent = new CountDownLatch(1);
        // The latch counts down only once the SDK has handled admin_auth, so the refusal below
        // sees the denied right.
        sdkContext.getRoomServer().addMessageListener("admin_auth", message -> rightsSent.countDown());
        roomSocket.send("{\"message_type\":\"admin_auth\",\"document_upload\":false}");
        assertTrue(rightsSent.await(5, TimeUnit.SECONDS));
        assertEquals(-13, vm.requestAddCloudFile(file).getCode());
        // Still two requests: the assistant's call sent none.
        assertEquals(2, http.getRequestCount());
    }

    /**
     * The first call runs with isOrganizationUser false and sends nothing. Only the second reaches
     * the server, giving one request, one finished-progress entry and one response entry.
     */
    @Test
    public void uploadOnlyForOrganizationUsers() throws Exception {
        File local = File.createTempFile("upload", ".pdf");
        Files.write(local.toPath(), "slides".getBytes());
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        BJProgressCallback callback = new BJProgressCallback() {
            @Override
            public void onProgress(long progress, long total) {
                // Only the final progress call, where progress equals total, is recorded, so each
                // finished upload adds one "sent" entry.
                if (progress == total) results.add("sent " + total);
            }

            @Override
            public void onFailure(HttpException e) {
                results.add("failure");
            }

            @Override
            public void onResponse(BJResponse response) {
                results.add("response " + response.getResponse().code());
                // Closes the response so its body is released.
                response.getResponse().close();
            }
        };
        LPUploadingDocumentModel upload = new LPUploadingDocumentModel(user, local.getPath(), false);
        sdkContext.getEnterRoomConfig().userData.isOrganizationUser = false;
        vm.uploadCloudFileWithProgress(upload, callback);
        sdkContext.getEnterRoomConfig().userData.isOrganizationUser = true;
        // Only one response is queued; the request count at the end shows the refused call sent
        // nothing.
        http.enqueue(ok("{\"fid\":\"new\"}"));
        vm.uploadCloudFileWithProgress(upload, callback);

        RecordedRequest request = http.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/appapi/doc/uploadCloudFile", request.getPath());
        // The request body carries the file's contents.
        assertTrue(request.getBody().readUtf8().contains("slides"));
        assertTrue(results.poll(5, TimeUnit.SECONDS).startsWith("sent "));
        assertEquals("response 200", results.poll(5, TimeUnit.SECONDS));
        assertEquals(1, http.getRequestCount());
    }

    /**
     * fid and name are both the given name, so tests can delete by the name they see in the list.
     */
    private static String file(String name) {
        return "{\"fid\":\"" + name + "\",\"name\":\"" + name + "\",\"fext\":\".pdf\",\"size\":100}";
    }

    /**
     * finder_id is what opening this folder sends as parent_finder_id.
     */
    private static String folder(String finderId, String name) {
        return "{\"finder_id\":\"" + finderId + "\",\"name\":\"" + name + "\",\"is_directory\":true}";
    }

    /**
     * `total` is what ends paging: with total 5, hasMore turns false once five files are loaded.
     */
    private static MockResponse page(int total, String... files) {
        return ok("{\"list\":[" + String.join(",", files) + "],\"total\":" + total + "}");
    }

    /**
     * Success envelope: err_no 0, an empty message, and `data` inserted as raw JSON.
     */
    private static MockResponse ok(String data) {
        return new MockResponse().setBody("{\"err_no\":0,\"message\":\"\",\"data\":" + data + "}");
    }

    /**
     * Joins names with commas, e.g. "Slides,a.pdf", so a whole list is checked in one comparison.
     */
    private static String names(List<LPCloudFileModel> files) {
        return files.stream().map(LPCloudFileModel::getName).collect(Collectors.joining(","));
    }

    /** The next request, with its form body read as the query. */
    private HttpUrl takeForm() throws InterruptedException {
        // takeRequest returns null after 5 seconds without a request, and the next line then
        // throws, failing the test.
        RecordedRequest request = http.takeRequest(5, TimeUnit.SECONDS);
        return HttpUrl.get(request.getRequestUrl() + "?" + request.getBody().readUtf8());
    }

    private JsonObject nextRoomMessage() throws InterruptedException {
        // A one-element array lets the lambda keep the message it polled.
        JsonObject[] message = new JsonObject[1];
        await(() -> (message[0] = roomReceived.poll()) != null);
        return message[0];
    }

    /**
     * Polls every 10 ms for up to 5 seconds and fails with "timed out" after that.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!holds(condition)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Runs tasks posted to the paused main looper; without this, results delivered on the
            // main thread would never arrive.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A next page is appended on the network thread, so a read that meets it is tried again. */
    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (ConcurrentModificationException e) {
            return false;
        }
    }
}
