/*
 * Runs the library end to end under Robolectric, with one MockWebServer acting as both the HTTP
 * API and the room's WebSocket server. It enters a room, lists cloud files, sends likes, publishes
 * the camera, plays a remote stream and connects a writing board. Each step is started and then
 * polled with await, which idles the main looper so that work posted there can run, and its result
 * is printed. All steps share one LPSDKContext, filled from the enterRoom reply before the room
 * server is connected.
 */
package com.baijiayun.livecore.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.baijiayun.livecore.context.LPConstants;
import com.baijiayun.livecore.context.LPSDKContext;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.models.LPEnterRoomConfig;
import com.baijiayun.livecore.models.LPLoginModel;
import com.baijiayun.livecore.models.LPPartnerConfig;
import com.baijiayun.livecore.models.LPRoomInfo;
import com.baijiayun.livecore.models.LPUserModel;
import com.baijiayun.livecore.network.LPWebServer;
import com.baijiayun.livecore.utils.LPJsonUtils;
import com.baijiayun.livecore.viewmodels.impl.LPCloudFileViewModel;
import com.baijiayun.livecore.viewmodels.impl.LPLiveShowViewModel;
import com.baijiayun.livecore.wrapper.impl.LPCameraView;
import com.baijiayun.livecore.wrapper.impl.LPRTCPlayerImpl;
import com.baijiayun.livecore.wrapper.impl.LPRTCRecorderImpl;
import com.baijiayun.livecore.wrapper.impl.LPVideoView;
import com.baijiayun.liveuibase.toolbox.zxyb.WritingBoardWrapper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The library's example: a room on a loopback MockWebServer that plays the room's HTTP endpoints
 * and its room server. Run it with: mvn -B -q test -Dtest=LiveExample
 */
@RunWith(RobolectricTestRunner.class)
public class LiveExample {
    public static class ExampleActivity extends AppCompatActivity {
    }

    /**
     * The data part of the enter reply. run() parses its room, user, whole object and token into
     * the context, and the user's number and type match the ones passed to enterRoom.
     */
    private static final String ENTER = "{\"room\":{\"room_id\":1001,\"enable_live_sell\":1},\"token\":\"room-token\","
            + "\"user\":{\"user_id\":\"2001\",\"number\":\"u1\",\"name\":\"Ann\",\"type\":\"Teacher\"},"
            + "\"user_data\":{\"is_organization_user\":true}}";
    /**
     * One file and one directory with total 2, so the cloud-file list the example waits on becomes
     * non-empty.
     */
    private static final String FILES = "{\"list\":[{\"fid\":\"f1\",\"name\":\"Lesson 1\",\"fext\":\".pdf\"},"
            + "{\"finder_id\":\"d1\",\"name\":\"Homework\",\"is_directory\":true}],\"total\":2}";

    /** Answers each endpoint the example calls; the room server answers a like with the new total. */
    private static class Room extends Dispatcher {
        /**
         * A running total over every like request. One Room instance serves the whole run, so
         * totals add up across requests.
         */
        int likes;

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            String path = request.getPath();
            // Paths under /room are the room server's socket. The HTTP endpoints all start with
            // /appapi, so they never match here.
            if (path.startsWith("/room")) {
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, okhttp3.Response response) {
                        // The room server announces class_start as soon as the socket opens. The
                        // example later waits for the global view model to report the class
                        // started.
                        webSocket.send("{\"message_type\":\"class_start\"}");
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
                        // Only live_like_req is answered. For example, a request with like_count 3
                        // on a fresh server makes likes 3, and the reply carries total_count 3.
                        if ("live_like_req".equals(message.get("message_type").getAsString())) {
                            likes += message.get("like_count").getAsInt();
                            webSocket.send("{\"message_type\":\"live_like\",\"total_count\":" + likes + "}");
                        }
                    }
                });
            }
            // Enter and file-list paths get their canned data. Any other HTTP path gets an empty
            // list with total 0, so other requests the room makes still get a well-formed success.
            String data = path.startsWith("/appapi/room/enter") ? ENTER
                    : path.startsWith("/appapi/doc/cloudFileListV2") ? FILES : "{\"list\":[],\"total\":0}";
            // Every HTTP reply uses the err_no, message, data envelope with err_no 0, so no
            // request fails.
            return new MockResponse().setBody("{\"err_no\":0,\"message\":\"\",\"data\":" + data + "}");
        }
    }

    @Test
    public void run() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Room());
        server.start();
        AppCompatActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        LPWebServer webServer = LPWebServer.getNewInstance(activity, server.url("/").toString(), "1.0");
        LPSDKContext sdkContext = new LPSDKContext(activity, webServer);

        // await returns the first value the enter stream emits, and the lines below read room,
        // user and token from it.
        JsonObject entry = await(webServer.enterRoom(1001, -1, "u1", "Ann", LPConstants.LPUserType.Teacher,
                "", "sign", true, null, null));
        System.out.println("enterRoom -> " + entry);
        sdkContext.setRoomInfo(LPJsonUtils.parseJsonObject(entry.getAsJsonObject("room"), LPRoomInfo.class));
        sdkContext.setCurrentUser(LPJsonUtils.parseJsonObject(entry.getAsJsonObject("user"), LPUserModel.class));
        sdkContext.setEnterRoomConfig(LPJsonUtils.parseJsonObject(entry, LPEnterRoomConfig.class));
        sdkContext.setRoomToken(entry.get("token").getAsString());
        sdkContext.setPartnerConfig(new LPPartnerConfig());
        // Partner config is left empty, and the master info holds a single CDN pull domain.
        sdkContext.setMasterInfo(LPJsonUtils.parseString("{\"cdn_domains\":{\"0\":{\"pull\":\"cdn.example\"}}}", LPLoginModel.class));
        sdkContext.setRoomErrorListener(error -> System.out.println("room error -> " + error.getCode() + " " + error.getMessage()));
        // Connects to /room, which the dispatcher upgrades to a WebSocket.
        sdkContext.getRoomServer().connect(server.url("/room").toString());

        LPCloudFileViewModel cloudFiles = new LPCloudFileViewModel(sdkContext);
        cloudFiles.requestCloudFileAll();
        // The list starts empty, so this passes only once the FILES reply has been parsed into it.
        await(() -> !cloudFiles.getCloudFileList().isEmpty());
        System.out.println("cloud-file root -> " + LPJsonUtils.toString(cloudFiles.getCloudFileList()));

        LPLiveShowViewModel liveShow = new LPLiveShowViewModel(sdkContext);
        liveShow.requestSendLiveLike(3);
        // The count reaches 3 only after the room server's live_like reply comes back through the
        // socket.
        await(() -> liveShow.getLiveLikeCount() == 3);
        System.out.println("like -> total likes " + liveShow.getLiveLikeCount());

        // Publishing waits until class_start has been handled.
        await(() -> sdkContext.getGlobalVM().isClassStarted());
        LPRTCRecorderImpl recorder = sdkContext.getAVManager().getRecorder();
        recorder.setPreview(new LPCameraView(activity));
        // The preview is set before publish and attachVideo; the wait needs both publishing and
        // the camera attached.
        recorder.publish();
        recorder.attachVideo();
        await(() -> recorder.isPublishing() && recorder.isVideoAttached());
        System.out.println("publish camera -> publishing " + recorder.isPublishing() + ", camera on " + recorder.isVideoAttached()
                + ", definition " + recorder.getVideoDefinition());

        LPRTCPlayerImpl player = sdkContext.getAVManager().getPlayer();
        LPVideoView remoteView = new LPVideoView(activity);
        // The play request is made before the engine is told the remote stream is published. The
        // wait passes only once the player reports that media id's video as playing.
        player.playVideo("30010", remoteView);
        player.rtcEngine.publishRemoteStream("30010", 0, 640, 480);
        await(() -> player.isVideoPlaying("30010"));
        System.out.println("play remote user 3001 (media id 30010) -> video playing " + player.isVideoPlaying("30010"));
        System.out.println("mix stream -> " + player.getMixStreamUrl());

        LiveRoom liveRoom = new LiveRoom(sdkContext);
        // The connect type is set before the wrapper is built. The config gives a drawable for the
        // disconnected, sleep and connected states of both Bluetooth and USB, and the click on the
        // button is what starts the connection the last wait checks.
        liveRoom.getZxybvm().setConnectType(LPConstants.ZXYBConnectType.TYPE_USB);
        ImageView boardButton = new ImageView(activity);
        WritingBoardWrapper wrapper = new WritingBoardWrapper(activity, liveRoom, boardButton);
        WritingBoardWrapper.Config config = new WritingBoardWrapper.Config();
        config.setBleDisconnectResId(android.R.drawable.ic_delete);
        config.setBleSleepResId(android.R.drawable.ic_lock_idle_alarm);
        config.setBleConnectResId(android.R.drawable.ic_media_play);
        config.setUsbDisconnectResId(android.R.drawable.ic_menu_close_clear_cancel);
        config.setUsbSleepResId(android.R.drawable.ic_media_pause);
        config.setUsbConnectResId(android.R.drawable.ic_menu_add);
        wrapper.setConfig(config);
        boardButton.performClick();
        await(() -> liveRoom.getZxybvm().getConnectStatus() == LPConstants.ZXYBConnectStatus.CONNECT_STATUS_SUCCESS);
        System.out.println("writing-board click -> " + liveRoom.getZxybvm().getConnectStatus());
        server.shutdown();
    }

    /**
     * test() subscribes at once. An error fails at assertNoErrors, and otherwise the first value
     * is returned.
     */
    private static <T> T await(Observable<T> stream) throws InterruptedException {
        TestObserver<T> observer = stream.test();
        await(() -> observer.valueCount() > 0 || observer.errorCount() > 0);
        observer.assertNoErrors();
        return observer.values().get(0);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus a main-looper idle, about 5 s in all. Idling runs
        // what was posted to the main thread, which Robolectric otherwise holds back.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition that turns true during the last idle
        // still passes.
        if (!condition.getAsBoolean()) throw new AssertionError("no answer in 5 s");
    }
}
