/*
 * Checks how the player that the SDK context's AV manager hands out reacts to room messages and
 * engine events. setUp fills the context with user 100, room 7 with mix streaming on and a
 * watermark, then connects the room server to a local okhttp MockWebServer socket and waits for it
 * to open. Each test then calls start to fetch the player, read its RTC and RTMP engines and
 * record first frames. Tests push JSON through room or call engine methods such as
 * publishRemoteStream, and await runs the main looper until the expected state shows.
 */
package com.baijiayun.livecore.wrapper.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.baijiahulian.common.networkv2.BJNetworkClient;
import com.baijiayun.bjyrtcengine.BJYRtcEngine;
import com.baijiayun.blive.player.BLiveRtmpEngine;
import com.baijiayun.blive.player.MediaPlayer;
import com.baijiayun.livecore.context.LPSDKContext;
import com.baijiayun.livecore.models.LPLoginModel;
import com.baijiayun.livecore.models.LPPartnerConfig;
import com.baijiayun.livecore.models.LPRoomInfo;
import com.baijiayun.livecore.models.LPUserModel;
import com.baijiayun.livecore.network.LPWebServer;
import com.baijiayun.livecore.utils.LPJsonUtils;
import com.baijiayun.livecore.wrapper.listener.LPPlayerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.android.schedulers.AndroidSchedulers;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The player as LPAVManager builds it, driven by room messages and the engine stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LPRTCPlayerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Media ids in the order onFirstFrame reported them; tests wait for an id to appear, count
     * entries after a replay, or assert it stays empty after an early close.
     */
    private final List<String> firstFrames = new ArrayList<>();
    /**
     * Serves both the room WebSocket and the HTTP base of LPWebServer, so a test can enqueue more
     * responses (the warm-up list) for later SDK requests.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Volatile because onOpen runs on the server's thread while await polls it from the test
     * thread.
     */
    private volatile WebSocket room;
    private LPSDKContext sdkContext;
    private LPRTCPlayerImpl player;
    private BJYRtcEngine engine;
    private BLiveRtmpEngine rtmp;

    @Before
    public void setUp() throws Exception {
        // The first queued response answers the room connect with a WebSocket upgrade; onOpen
        // keeps the server side of the socket so tests can send room messages to the SDK.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                room = webSocket;
            }
        }));
        server.start();
        sdkContext = new LPSDKContext(app, new LPWebServer(new BJNetworkClient.Builder().build(), server.url("/").toString(), "1"));
        LPUserModel me = new LPUserModel();
        me.userId = "100";
        sdkContext.setCurrentUser(me);
        LPRoomInfo roomInfo = new LPRoomInfo();
        // Room id 7 shows up in the expected mix stream URLs, such as "7-webrtc-mixstreams" and
        // "7_Raw.flv".
        roomInfo.roomId = 7;
        roomInfo.supportMixStreaming = true;
        sdkContext.setRoomInfo(roomInfo);
        LPPartnerConfig partnerConfig = new LPPartnerConfig();
        // The watermark test expects this text on the presenter's view.
        partnerConfig.waterMark = "mark";
        sdkContext.setPartnerConfig(partnerConfig);
        sdkContext.getRoomServer().connect(server.url("/room").toString());
        await(() -> room != null);
    }

    @After
    public void tearDown() throws Exception {
        // Code 1000 is the WebSocket normal closure; the socket is closed before the server shuts
        // down.
        room.close(1000, null);
        server.shutdown();
    }

    /**
     * Tests that change the master info or partner config do so before calling start, so the
     * player is fetched after those values are set.
     */
    private void start() {
        player = sdkContext.getAVManager().getPlayer();
        engine = player.rtcEngine;
        rtmp = player.rtmpEngine;
        // Only onFirstFrame is recorded; the other callbacks are left empty.
        player.addPlayerListener(new LPPlayerListener() {
            @Override
            public void onFirstFrame(String mediaId) {
                firstFrames.add(mediaId);
            }

            @Override
            public void onAudioAvailable(String mediaId) {
            }

            @Override
            public void onVideoPlaying(String mediaId) {
            }

            @Override
            public void onStreamConnectionChanged(String mediaId, boolean connected) {
            }
        });
    }

    /**
     * Each round first idles the main looper so posted callbacks run, then checks the condition,
     * fails with "timed out" once 5 seconds have passed, and sleeps 10 ms so socket and server
     * threads can progress.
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

    /**
     * Plays first and publishes after, the same order in which the first test shows the player
     * waiting for the publish, then returns once that user's first frame arrives.
     */
    private void playRemote(String userId, LPVideoView view) throws InterruptedException {
        player.playVideo(userId, view);
        engine.publishRemoteStream(userId, 0, 640, 480);
        await(() -> firstFrames.contains(userId));
    }

    /**
     * Sends a play_cloud_video broadcast from user 2000. current_time is in seconds: the cloud
     * video test sends 30 and expects a position of 30000 ms. Status 1 plays and status 2 pauses
     * in that test.
     */
    private void sendCloudVideo(int status, int currentTime, float rate) {
        room.send("{\"message_type\":\"broadcast_receive\",\"key\":\"play_cloud_video\",\"value\":{\"from_id\":\"2000\",\"status\":"
                + status + ",\"url\":\"rtmp://cloud/v\",\"current_time\":" + currentTime + ",\"playback_rate\":" + rate + "}}");
    }

    @Test
    public void remoteVideoWaitsForThePublishThenSubscribesPlaysAndStopsWithTheUnpublish() throws Exception {
        start();
        LPVideoView view = new LPVideoView(app);
        player.playVideo("12340", view);
        // Idling here runs any pending work, so the false below shows that nothing plays before
        // the remote publish.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isVideoPlaying("12340"));

        engine.publishRemoteStream("12340", 0, 640, 480);
        await(() -> firstFrames.contains("12340"));
        // Stream index 0 matches the index passed to publishRemoteStream.
        BJYRtcEngine.RemoteStream stream = engine.getRemoteStream("12340", 0);
        assertTrue(stream.subscribed && stream.audioSubscribed && stream.videoSubscribed);
        // The engine renders into the view's holderView, not into the LPVideoView itself.
        assertSame(stream.canvas.getCanvas(), view.holderView);
        assertTrue(player.isVideoPlaying("12340"));
        // The play URL recorded for the user is the engine's first media server.
        assertEquals(engine.getMediaServers().get(0), player.getChmUserStream().get("12340").playUrl);

        engine.unpublishRemoteStream("12340", 0);
        // The unpublish alone stops playback and drops the subscription; the player is not called
        // again.
        await(() -> !player.isVideoPlaying("12340"));
        assertFalse(stream.subscribed);
    }

    @Test
    public void closeWhileSubscribingIsQueuedAndRunsAfterTheSubscribeResult() throws Exception {
        start();
        // The stream is published and known to be available before playVideo, so playVideo
        // subscribes at once.
        engine.publishRemoteStream("12340", 0, 640, 480);
        await(() -> player.isRemoteVideoAvailable("12340"));
        LPVideoView view = new LPVideoView(app);
        player.playVideo("12340", view);
        // Closed right after playVideo with no looper idle, so the subscribe is still in progress;
        // the true below shows the close did not undo it synchronously.
        player.playAVClose("12340");
        BJYRtcEngine.RemoteStream stream = engine.getRemoteStream("12340", 0);
        assertTrue(stream.subscribed);

        // The queued close runs once the subscribe result comes back, which unsubscribes and
        // clears holderView, and no first frame is ever reported.
        await(() -> !stream.subscribed);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.holderView);
        assertFalse(player.isVideoPlaying("12340"));
        assertEquals(Collections.emptyList(), firstFrames);
    }

    @Test
    public void replayUnsubscribesAndPlaysAgainOnANewCanvas() throws Exception {
        start();
        LPVideoView view = new LPVideoView(app);
        playRemote("12340", view);
        View firstCanvas = view.holderView;

        player.replay("12340");
        // Two entries mean the same id reported a first frame again after the replay.
        await(() -> firstFrames.size() == 2);
        // Replay puts a new canvas into the same LPVideoView rather than reusing the first one.
        assertNotSame(firstCanvas, view.holderView);
        assertSame(engine.getRemoteStream("12340", 0).canvas.getCanvas(), view.holderView);
        assertTrue(player.isVideoPlaying("12340"));
    }

    @Test
    public void muteOneStreamThenAll() throws Exception {
        start();
        playRemote("12340", new LPVideoView(app));
        playRemote("56780", new LPVideoView(app));

        // Muting one user's audio touches only that stream; the second stream stays unmuted.
        player.muteRemoteAudio("12340", true);
        assertTrue(engine.getRemoteStream("12340", 0).audioMuted);
        assertFalse(engine.getRemoteStream("56780", 0).audioMuted);
        assertFalse(player.isAudioPlaying("12340"));
        assertTrue(player.isAudioPlaying("56780"));

        // Muting all video covers both subscribed streams at once.
        player.muteAllRemoteVideo(true);
        assertTrue(engine.getRemoteStream("12340", 0).videoMuted && engine.getRemoteStream("56780", 0).videoMuted);
        assertFalse(player.isVideoPlaying("12340") || player.isVideoPlaying("56780"));
    }

    @Test
    public void mixStreamPlaysOnTheChosenCdnAndSwitchingMovesToAnother() throws Exception {
        sdkContext.setMasterInfo(LPJsonUtils.parseString(
                "{\"cdn_domains\":{\"0\":{\"pull\":\"cdn-a\"},\"1\":{\"pull\":\"cdn-b\"}}}", LPLoginModel.class));
        start();
        LPVideoView view = new LPVideoView(app);
        player.playVideo("-1", view);
        assertEquals("rtmp://cdn-a/mgclient/7-webrtc-mixstreams", rtmp.getStream("-1").url);
        await(() -> firstFrames.contains("-1"));

        // Switching to index 1 swaps the host to cdn-b while keeping the same view, and the player
        // reports 1 as the current index.
        assertTrue(player.switchCDNOfMixStream(1));
        assertEquals("rtmp://cdn-b/mgclient/7-webrtc-mixstreams", rtmp.getStream("-1").url);
        assertSame(view.holderView, rtmp.getStream("-1").view);
        assertEquals(1, player.getCDNIndexOfMixStream());
    }

    @Test
    public void bLiveMixStreamWaitsForTheAnnouncedAddressesThenPlaysTheFlvUrlAndSwitches() throws Exception {
        sdkContext.getPartnerConfig().enableBLive = true;
        // With BLive on and no CDN domains, the mix stream has no URL until the engine announces
        // addresses, so nothing plays yet.
        sdkContext.setMasterInfo(LPJsonUtils.parseString("{\"cdn_domains\":{}}", LPLoginModel.class));
        start();
        player.playVideo("-1", new LPVideoView(app));
        assertNull(rtmp.getStream("-1"));

        engine.announceMixStream("cdn-a", "cdn-b");
        await(() -> firstFrames.contains("-1"));
        assertEquals("http://cdn-a/mix/7_Raw.flv", rtmp.getStream("-1").url);
        assertTrue(player.switchCDNOfMixStream(1));
        assertEquals("http://cdn-b/mix/7_Raw.flv", rtmp.getStream("-1").url);
    }

    @Test
    public void warmUpVideosPlayBeforeClassAndAdvance() throws Exception {
        sdkContext.getPartnerConfig().enableWarmingUpVideo = true;
        // The SDK's request for the warm-up list gets this queued body: two URLs with is_loop
        // false.
        server.enqueue(new MockResponse().setBody("{\"err_no\":0,\"message\":\"\",\"data\":{\"list\":"
                + "[{\"url\":\"rtmp://warm/1\"},{\"url\":\"rtmp://warm/2\"}],\"is_loop\":false}}"));
        start();
        // Waits until the global view model has taken the list in before asking to play, so the
        // first URL is already known.
        await(() -> sdkContext.getGlobalVM().enableWarmingUpVideo());
        player.playVideo("-1", new LPVideoView(app));
        assertEquals("rtmp://warm/1", rtmp.getStream("-1").url);

        // Ending the first stream moves playback on to the next URL in the list.
        rtmp.endOfStream("-1");
        await(() -> "rtmp://warm/2".equals(rtmp.getStream("-1").url));
    }

    @Test
    public void cloudVideoStatusesPlayPauseResumeSeekAndChangeTheRate() throws Exception {
        start();
        LPVideoView view = new LPVideoView(app);
        // The subscription turns each cloud video publish into a playVideo on the main thread,
        // using the media id the SDK assigns.
        sdkContext.getMediaVM().getPlayCloudVideoPublishSubject().observeOn(AndroidSchedulers.mainThread())
                .subscribe(media -> player.playVideo(media.getMediaId(), view));
        // A media_publish from user 2000 with session_type 4 is stored under the key "2000_4".
        room.send("{\"message_type\":\"media_publish\",\"user\":{\"user_id\":\"2000\"},\"session_type\":4}");
        await(() -> player.mediaModels.containsKey("2000_4"));

        // Status 1 at 30 s starts the stream at 30000 ms, on the view passed to playVideo.
        sendCloudVideo(1, 30, 1F);
        await(() -> rtmp.getStream("2000_4") != null && rtmp.getStream("2000_4").position == 30000L);
        BLiveRtmpEngine.Stream stream = rtmp.getStream("2000_4");
        assertEquals("rtmp://cloud/v", stream.url);
        assertSame(view.holderView, stream.view);

        sendCloudVideo(2, 35, 1F);
        await(() -> stream.state == MediaPlayer.PLAYER_STATE.PAUSED);
        // Playing again at 40 s with rate 1.5 resumes, sets the position to 40000 ms and sets the
        // speed to 1.5.
        sendCloudVideo(1, 40, 1.5F);
        await(() -> stream.state == MediaPlayer.PLAYER_STATE.PLAYING);
        assertEquals(40000L, stream.position);
        assertEquals(1.5F, stream.speed, 0F);
        // A further status 1 at a new time only seeks: 100 s becomes 100000 ms.
        sendCloudVideo(1, 100, 1.5F);
        await(() -> stream.position == 100000L);
    }

    @Test
    public void waterMarkShowsOnlyOnThePresentersCameraAndFollowsThePicture() throws Exception {
        start();
        // The presenter change has to reach the global view model before any view is set up, so
        // the watermark decision can see it.
        room.send("{\"message_type\":\"presenter_change\",\"presenter_id\":\"12340\"}");
        await(() -> "12340".equals(sdkContext.getGlobalVM().getSubjectObjectOfPresenter().getParameter()));
        LPVideoView presenterView = new LPVideoView(app);
        LPVideoView otherView = new LPVideoView(app);
        // The other user never publishes, so only its view is set up, and its watermark stays
        // INVISIBLE.
        player.playVideo("56780", otherView);
        playRemote("12340", presenterView);
        assertEquals("mark", presenterView.waterMarkView.getText().toString());
        assertEquals(View.VISIBLE, presenterView.waterMarkView.getVisibility());
        assertEquals(View.INVISIBLE, otherView.waterMarkView.getVisibility());

        int exactly400 = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        // Measured at exactly 400 × 400, the watermark is 400 × 300, which matches the 640 × 480
        // published stream: 400 × 480 / 640 = 300.
        presenterView.measure(exactly400, exactly400);
        assertEquals(400, presenterView.waterMarkView.getMeasuredWidth());
        assertEquals(300, presenterView.waterMarkView.getMeasuredHeight());
    }
}
