/*
 * Checks how the recorder that the AV manager hands out publishes, switches devices and
 * resolution, shares the screen and answers room control. The room server connection goes to a
 * local okhttp MockWebServer socket in both directions: room pushes JSON to the SDK, and every
 * text the SDK sends is parsed into sent. setUp builds a student context for user 100 in room 7,
 * records room error codes and waits for the socket; start then fetches the recorder and its RTC
 * engine. publishInClass gives the order most tests need: class_start, wait until the global view
 * model sees it, publish, then wait for the engine. awaitSent waits until the latest outgoing
 * message of a type carries an expected flag.
 */
package com.baijiayun.livecore.wrapper.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.baijiahulian.common.networkv2.BJNetworkClient;
import com.baijiayun.bjyrtcengine.BJYRtcEngine;
import com.baijiayun.livecore.DebugSwitchEvent;
import com.baijiayun.livecore.context.LPConstants;
import com.baijiayun.livecore.context.LPError;
import com.baijiayun.livecore.context.LPSDKContext;
import com.baijiayun.livecore.models.LPPartnerConfig;
import com.baijiayun.livecore.models.LPRoomInfo;
import com.baijiayun.livecore.models.LPUserModel;
import com.baijiayun.livecore.models.roomresponse.LPResRoomMediaControlModel;
import com.baijiayun.livecore.network.LPWebServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.reactivex.observers.TestObserver;
import io.reactivex.subscribers.TestSubscriber;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The recorder as LPAVManager builds it, driven by room messages and the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LPRTCRecorderTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Copy-on-write because onMessage appends on the server's thread while awaitSent iterates from
     * the test thread.
     */
    private final List<JsonObject> sent = new CopyOnWriteArrayList<>();
    /**
     * Room error codes in arrival order; tests compare the whole list, so an extra error fails
     * them.
     */
    private final List<Integer> errors = new ArrayList<>();
    private volatile WebSocket room;
    private LPSDKContext sdkContext;
    private LPRTCRecorderImpl recorder;
    private BJYRtcEngine engine;

    @Before
    public void setUp() throws Exception {
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // The server side of the socket, used to push room messages such as class_start to
                // the SDK.
                room = webSocket;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                sent.add(JsonParser.parseString(text).getAsJsonObject());
            }
        }));
        server.start();
        // setUp connects this student context; the definition test builds fresh contexts without
        // connecting them.
        sdkContext = newContext(LPConstants.LPUserType.Student);
        sdkContext.setRoomErrorListener(error -> errors.add(error.getCode()));
        sdkContext.getRoomServer().connect(server.url("/room").toString());
        await(() -> room != null);
    }

    @After
    public void tearDown() throws Exception {
        room.close(1000, null);
        server.shutdown();
    }

    /**
     * Each call builds a new context that differs only in user type. The partner config allows the
     * teacher's back camera, 1080p and 720p, and sets the same default definition for teachers and
     * students.
     */
    private LPSDKContext newContext(LPConstants.LPUserType type) {
        LPSDKContext context = new LPSDKContext(app, new LPWebServer(new BJNetworkClient.Builder().build(), server.url("/").toString(), "1"));
        LPUserModel me = new LPUserModel();
        me.userId = "100";
        me.number = "n100";
        me.type = type;
        context.setCurrentUser(me);
        LPRoomInfo roomInfo = new LPRoomInfo();
        roomInfo.roomId = 7;
        context.setRoomInfo(roomInfo);
        LPPartnerConfig partnerConfig = new LPPartnerConfig();
        partnerConfig.enableTeacherSwitchBackCamera = true;
        partnerConfig.support1080p = true;
        partnerConfig.support720p = true;
        partnerConfig.defaultDefinition = 3;
        partnerConfig.studentDefaultDefinition = 3;
        context.setPartnerConfig(partnerConfig);
        return context;
    }

    /**
     * Reads from whatever sdkContext holds now, so reassigning it and calling start again gives
     * the recorder of the new context.
     */
    private void start() {
        recorder = sdkContext.getAVManager().getRecorder();
        engine = recorder.rtcEngine;
    }

    /** Class starts, the engine has joined the room, and the local stream is published. */
    private void publishInClass() throws InterruptedException {
        start();
        room.send("{\"message_type\":\"class_start\"}");
        await(() -> sdkContext.getGlobalVM().isClassStarted());
        recorder.publish();
        await(() -> engine.isPublished());
    }

    /**
     * Same polling as in the player test: idle the main looper, check, fail after 5 seconds, sleep
     * 10 ms.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The last message of this type that the room server received, once it has. */
    private JsonObject awaitSent(String messageType, String key, boolean value) throws InterruptedException {
        // A one-element array, because the lambda can only capture effectively final locals but
        // has to pass the match back out.
        JsonObject[] found = new JsonObject[1];
        await(() -> {
            // Every poll rescans all messages, so found ends up as the last message of that type.
            // Only that last one is checked, so an earlier match stops counting once a later
            // message of the same type differs.
            for (JsonObject message : sent) {
                if (messageType.equals(message.get("message_type").getAsString())) found[0] = message;
            }
            return found[0] != null && found[0].get(key).getAsBoolean() == value;
        });
        return found[0];
    }

    @Test
    public void aTeacherStartsOnTheBackCameraAt1080AndAStudentOnTheFrontCappedAt720() {
        sdkContext = newContext(LPConstants.LPUserType.Teacher);
        start();
        // false stands for the back camera here: the teacher starts on it at 1080, while the
        // student below starts on the front camera and is capped at 720 even though 1080p is
        // allowed.
        assertFalse(recorder.getCameraOrientation());
        assertEquals(LPConstants.LPResolutionType._1080, recorder.getMaxVideoDefinition());
        assertEquals(LPConstants.LPResolutionType._1080, recorder.getVideoDefinition());

        sdkContext = newContext(LPConstants.LPUserType.Student);
        start();
        assertTrue(recorder.getCameraOrientation());
        assertEquals(LPConstants.LPResolutionType._720, recorder.getMaxVideoDefinition());
        assertEquals(LPConstants.LPResolutionType._720, recorder.getVideoDefinition());
    }

    @Test
    public void publishIsRefusedBeforeClassAndWaitsForTheJoin() throws Exception {
        start();
        // Before class starts, publish reports error -53 and the recorder does not count as
        // publishing.
        recorder.publish();
        assertEquals(Arrays.asList(-53), errors);
        assertFalse(recorder.isPublishing());

        room.send("{\"message_type\":\"class_start\"}");
        // This loop sleeps without idling the main looper, unlike await, so work the recorder
        // posts stays queued until the explicit idle below.
        long end = System.currentTimeMillis() + 5000;
        while (!sdkContext.getGlobalVM().isClassStarted() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        recorder.publish();
        // The recorder marks itself publishing at once, but the engine publish only happens once
        // the main looper runs.
        assertTrue(recorder.isPublishing());
        assertFalse(engine.isPublished());

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine.isPublished());
        // The list is unchanged, so the second publish raised no new error.
        assertEquals(Arrays.asList(-53), errors);
    }

    @Test
    public void theUpLinkServerIsTheMediaServerThatTheLinkSwitchPicked() throws Exception {
        start();
        DebugSwitchEvent linkSwitch = new DebugSwitchEvent();
        linkSwitch.type = DebugSwitchEvent.Type.TYPE_DEBUG_LINK_SWITCH;
        // Picks the engine's second media server before publishing; once published, the up-link
        // server's address must equal it.
        linkSwitch.mediaServer = engine.getMediaServers().get(1);
        recorder.getDebugPublishSubject().onNext(linkSwitch);
        publishInClass();
        await(() -> linkSwitch.mediaServer.equals(recorder.getUpLinkServer().ipAddr));
    }

    @Test
    public void microphoneAndCameraOnAndOffChangeTheirObservablesAndSendTheMediaPublish() throws Exception {
        publishInClass();
        TestSubscriber<Boolean> micOn = recorder.getObservableOfMicOn().test();
        TestSubscriber<Boolean> cameraOn = recorder.getObservableOfCameraOn().test();

        // Each attach or detach changes the engine at once and sends a media_publish to the room.
        // awaitSent picks the latest one, so each call below checks the message caused by the step
        // just before it.
        recorder.attachAudio();
        assertTrue(engine.isAudioAttached());
        assertEquals("100", awaitSent("media_publish", "audio_on", true).getAsJsonObject("user").get("user_id").getAsString());
        recorder.attachVideo();
        assertTrue(engine.isVideoAttached());
        awaitSent("media_publish", "video_on", true);

        recorder.detachAudio();
        assertFalse(engine.isAudioAttached());
        // Detaching audio sends mute_old false, while detaching video below sends mute_old true.
        assertFalse(awaitSent("media_publish", "audio_on", false).get("mute_old").getAsBoolean());
        recorder.detachVideo();
        assertFalse(engine.isVideoAttached());
        assertTrue(awaitSent("media_publish", "video_on", false).get("mute_old").getAsBoolean());
        // The mic and camera observables each emit true on attach and false on detach, in that
        // order.
        micOn.assertValues(true, false);
        cameraOn.assertValues(true, false);
    }

    @Test
    public void aRepublishKeepsOffTheCameraThatTheUserTurnedOff() throws Exception {
        publishInClass();
        sdkContext.getPartnerConfig().useDualStream = true;
        recorder.attachAudio();
        recorder.attachVideo();
        // The dual stream mode is enabled with audio and video attached, so turning it off
        // republishes.
        recorder.setDualStreamMode(true, false);
        await(() -> engine.isVideoAttached() && engine.isAudioAttached());

        recorder.detachVideo();
        // After the user turns the camera off, disabling dual stream brings audio back, but video
        // stays off in both the engine and the recorder.
        recorder.setDualStreamMode(false, false);
        await(() -> engine.isAudioAttached());
        assertFalse(engine.isVideoAttached());
        assertFalse(recorder.isVideoAttached());
    }

    @Test
    public void captureDefinitionIsClampedToTheCapAndRefusedWhileSharingTheScreen() throws Exception {
        publishInClass();
        // 1080 is above the student's 720 cap, so the call returns -38 and still sets 720, giving
        // a 720-high capture.
        LPError error = recorder.setCaptureVideoDefinition(LPConstants.LPResolutionType._1080);
        assertEquals(-38, error.getCode());
        assertEquals(LPConstants.LPResolutionType._720, recorder.getVideoDefinition());
        assertEquals(720, recorder.getResolution().height);

        // An allowed value returns null, sets a 360-high capture and sends a
        // media_resolution_change with height 360.
        assertNull(recorder.setCaptureVideoDefinition(LPConstants.LPResolutionType._360));
        assertEquals(360, recorder.getResolution().height);
        await(() -> sent.stream().anyMatch(message -> "media_resolution_change".equals(message.get("message_type").getAsString())
                && message.get("height").getAsInt() == 360));

        recorder.startScreenCapture(new View(app));
        await(() -> recorder.isScreenSharing());
        // While sharing the screen, a change returns -68 and the definition stays at 360.
        assertEquals(-68, recorder.setCaptureVideoDefinition(LPConstants.LPResolutionType.HIGH).getCode());
        assertEquals(LPConstants.LPResolutionType._360, recorder.getVideoDefinition());
    }

    @Test
    public void screenShareStartsPausesResumesAndStops() throws Exception {
        publishInClass();
        TestObserver<LPConstants.LPScreenShareState> states = recorder.getObservableOfScreenShareState().test();

        // Screen sharing drives the engine's video and a user_update with screen_sharing true;
        // each pause and resume runs through the main looper.
        assertTrue(recorder.startScreenCapture(new View(app)));
        await(() -> recorder.isScreenSharing());
        assertTrue(engine.isVideoAttached());
        awaitSent("user_update", "screen_sharing", true);
        recorder.pauseScreenCapture();
        shadowOf(Looper.getMainLooper()).idle();
        recorder.resumeScreenCapture();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.isScreenSharing());

        recorder.stopScreenCapture();
        await(() -> !recorder.isScreenSharing());
        awaitSent("user_update", "screen_sharing", false);
        // The state observable emits START, PAUSE, RESUME and STOP in the order of the calls.
        states.assertValues(LPConstants.LPScreenShareState.START, LPConstants.LPScreenShareState.PAUSE,
                LPConstants.LPScreenShareState.RESUME, LPConstants.LPScreenShareState.STOP);
    }

    @Test
    public void aRemoteMediaControlIsAcknowledgedAndReEmitted() throws Exception {
        start();
        TestObserver<LPResRoomMediaControlModel> controls = recorder.getMediaControlModelPublishSubject().test();
        // A media_remote_control from the room is emitted once on the recorder's subject and
        // answered with a message of the same type that carries this user's id and the same audio
        // and video flags.
        room.send("{\"message_type\":\"media_remote_control\",\"audio_on\":true,\"video_on\":false}");

        await(() -> controls.valueCount() == 1);
        assertTrue(controls.values().get(0).isAudioOn());
        JsonObject ack = awaitSent("media_remote_control", "audio_on", true);
        assertEquals("100", ack.get("user_id").getAsString());
        assertFalse(ack.get("video_on").getAsBoolean());
    }

    @Test
    public void aPublishError20004IsRetriedThreeTimesAtMost() throws Exception {
        start();
        // Every publish attempt now fails with code 20004.
        engine.setPublishError(20004);
        room.send("{\"message_type\":\"class_start\"}");
        await(() -> sdkContext.getGlobalVM().isClassStarted());
        recorder.publish();
        shadowOf(Looper.getMainLooper()).idle();
        // The first failure does not count as a retry.
        assertEquals(0, recorder.publishRetryCount);

        // Each 2000 ms of looper time adds one retry up to three: rounds 1 to 5 give 1, 2, 3, 3,
        // 3, and the engine never publishes.
        for (int retry = 1; retry <= 5; retry++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            assertEquals(Math.min(retry, 3), recorder.publishRetryCount);
        }
        assertFalse(engine.isPublished());
    }
}
