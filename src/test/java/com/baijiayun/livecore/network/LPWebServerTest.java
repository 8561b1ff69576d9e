/*
 * Checks, against a fresh MockWebServer for each test, what LPWebServer sends for each endpoint
 * and what its streams emit. Each test queues a canned reply with respond, calls one method, and
 * drains the main looper through await until a value or an error arrives. It then inspects the
 * recorded request through received, form or part. A non-zero err_no in the reply arrives as an
 * LPException carrying the message, while the screenshot endpoint works the other way round.
 * Uploads that report through a callback are waited on with Recorder instead of await.
 */
package com.baijiayun.livecore.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baijiahulian.common.networkv2.BJProgressCallback;
import com.baijiahulian.common.networkv2.BJRequestBody;
import com.baijiahulian.common.networkv2.BJResponse;
import com.baijiahulian.common.networkv2.HttpException;
import com.baijiayun.livecore.context.LPConstants;
import com.baijiayun.livecore.context.LPException;
import com.baijiayun.livecore.models.LPQuizModel;
import com.baijiayun.livecore.models.LPUploadHomeworkUserModel;
import com.baijiayun.livecore.models.imodels.IMessageModel;
import com.baijiayun.livecore.models.imodels.IUserModel;
import com.baijiayun.livecore.utils.LPSdkVersionUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class LPWebServerTest {
    /**
     * As a rule, the server is started before each test and shut down after it, so queued replies
     * and recorded requests never carry over between tests.
     */
    @Rule
    public final MockWebServer mockWebServer = new MockWebServer();
    /**
     * Holds the files the upload tests send; they are removed after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private LPWebServer webServer;

    @Before
    public void setUp() {
        // A new instance per test, pointed at the mock server's root. The "v1" given here is the
        // version header that received checks.
        webServer = LPWebServer.getNewInstance(RuntimeEnvironment.getApplication(), mockWebServer.url("/").toString(), "v1");
    }

    @Test
    public void enterRoomPostsTheEntryFormAndEmitsTheData() throws Exception {
        // MockWebServer serves queued replies in order, so the reply is queued before the call
        // that triggers the request.
        respond(0, "", "{\"token\":\"tk\"}");
        // This is why dual_teacher is sent as "1".
        webServer.setDualTeacher(true);
        TestObserver<JsonObject> observer = await(webServer.enterRoom(42, 3, "u1", "Ann",
                LPConstants.LPUserType.Teacher, "a.png", "sg", true, "", "cs"));
        HttpUrl form = form(received("/appapi/room/enter"));
        assertEquals("42", form.queryParameter("room_id"));
        assertEquals("Ann", form.queryParameter("user_name"));
        // Teacher is sent as user_role "1" and Student as "0". The true argument gives user_status
        // "1", and false gives "0" in the group-id test.
        assertEquals("1", form.queryParameter("user_role"));
        assertEquals("sg", form.queryParameter("sign"));
        assertEquals("3", form.queryParameter("group_id"));
        assertEquals("1", form.queryParameter("dual_teacher"));
        assertEquals("1", form.queryParameter("user_status"));
        assertEquals("cs", form.queryParameter("customstr"));
        // With these arguments the form carries no replace_user_role at all.
        assertNull(form.queryParameter("replace_user_role"));
        assertEquals("tk", observer.values().get(0).get("token").getAsString());
    }

    @Test
    public void getRoomEnterUrlPostsTheReplacementUserAndEmitsTheUrl() throws Exception {
        respond(0, "", "{\"enter_url\":\"https://room.example/enter\"}");
        // With 2 and 1 passed last, the form carries replace_media_type 2, and both
        // replace_user_role and enter_type are 1.
        TestObserver<String> observer = await(webServer.getRoomEnterUrl(7, "tk", "u1", 2, 1));
        HttpUrl form = form(received("/web/room/getRoomEnterUrl"));
        assertEquals("7", form.queryParameter("room_id"));
        assertEquals("u1", form.queryParameter("replace_user_number"));
        assertEquals("2", form.queryParameter("replace_media_type"));
        assertEquals("1", form.queryParameter("replace_user_role"));
        assertEquals("1", form.queryParameter("enter_type"));
        observer.assertValue("https://room.example/enter");
    }

    @Test
    public void uploadDocSendsTheImageInFiledataAndEmitsTheDocument() throws Exception {
        respond(0, "", "{\"fid\":\"f1\",\"name\":\"doc.png\"}");
        // The uploaded file holds "hello". The emitted document is mapped to its fileId, which
        // comes from the reply's fid.
        TestObserver<String> observer = await(webServer.uploadDoc("tk", file("doc.png").getPath())
                .map(doc -> doc.fileId));
        String body = received("/appapi/doc/upload").getBody().readUtf8();
        assertEquals("tk", part(body, "token"));
        assertEquals("hello", part(body, "Filedata"));
        assertTrue(body.contains("filename=\"doc.png\"\r\nContent-Type: image/*"));
        observer.assertValue("f1");
    }

    @Test
    public void uploadHomeworkSendsTheUserAndReportsProgress() throws Exception {
        respond(0, "", "{}");
        Recorder recorder = new Recorder();
        // This upload reports through a callback, not a stream, so Recorder blocks until
        // onResponse or onFailure runs.
        webServer.uploadHomework("tk", "9", file("work.pdf").getPath(),
                new LPUploadHomeworkUserModel("u1", "Ann", LPConstants.LPUserType.Student), recorder);
        String response = recorder.await();
        RecordedRequest request = received("/appapi/doc/uploadHomework");
        String body = request.getBody().readUtf8();
        assertEquals("9", part(body, "room_id"));
        assertEquals("u1", part(body, "user_number"));
        assertEquals("Ann", part(body, "user_name"));
        assertEquals("0", part(body, "user_role"));
        assertEquals("hello", part(body, "Filedata"));
        // The reported total equals the request body's size on the wire, and the last progress
        // equals that total, so progress runs to completion.
        assertEquals(request.getBodySize(), recorder.total);
        assertEquals(recorder.total, recorder.progress);
        assertTrue(response.contains("\"err_no\":0"));
    }

    @Test
    public void submitQuizPostsTheModelAsJsonAndEmitsTheQuizId() throws Exception {
        respond(0, "", "{\"quiz_id\":\"q9\"}");
        LPQuizModel quiz = new LPQuizModel();
        quiz.quizId = "q1";
        // The full URL is given by the caller, and the request goes to exactly that path.
        TestObserver<String> observer = await(webServer.submitQuiz(mockWebServer.url("/quiz/submit").toString(),
                "u1", 5, "tk", quiz));
        HttpUrl form = form(received("/quiz/submit"));
        assertEquals("5", form.queryParameter("room_id"));
        assertEquals("u1", form.queryParameter("user_number"));
        // The quiz field is the model as JSON text, with quizId written as quiz_id; the emitted
        // value is the reply's quiz_id.
        assertEquals("q1", JsonParser.parseString(form.queryParameter("quiz")).getAsJsonObject()
                .get("quiz_id").getAsString());
        observer.assertValue("q9");
    }

    @Test
    public void createRedPackagePostsThePackageAndEmitsTheResult() throws Exception {
        respond(0, "", "{\"id\":3}");
        JsonObject user = new JsonObject();
        user.addProperty("number", "u1");
        // Passing count 10, amount 100 and time length 30 gives those values in the form. The
        // stream emits the whole result, and the test reads id 3 from its data.
        TestObserver<Integer> observer = await(webServer.createRedPackage(5, 10, 100, "p1", 30, "tk", user)
                .map(result -> result.data.getAsJsonObject().get("id").getAsInt()));
        HttpUrl form = form(received("/web/red_package/create"));
        assertEquals("10", form.queryParameter("count"));
        assertEquals("100", form.queryParameter("amount"));
        assertEquals("p1", form.queryParameter("partner_id"));
        assertEquals("30", form.queryParameter("time_length"));
        // The user field is compared as parsed JSON, so key order and spacing in the sent text do
        // not matter.
        assertEquals(user, JsonParser.parseString(form.queryParameter("user")));
        observer.assertValue(3);
    }

    @Test
    public void storeQuestionPostsIndexedPicturesAndEmitsTrue() throws Exception {
        respond(0, "", "{}");
        // Pictures go out as indexed keys in list order, so two pictures become pic[0] and pic[1].
        // The null last argument is accepted.
        TestObserver<Boolean> observer = await(webServer.storeQuestion("9", "tk", "Ann", "u1",
                Arrays.asList("p0.png", "p1.png"), "why?", null));
        HttpUrl form = form(received("/appapi/coach/storeQuestion"));
        assertEquals("u1", form.queryParameter("student_number"));
        assertEquals("Ann", form.queryParameter("student_name"));
        assertEquals("why?", form.queryParameter("question_content"));
        assertEquals("p0.png", form.queryParameter("pic[0]"));
        assertEquals("p1.png", form.queryParameter("pic[1]"));
        observer.assertValue(true);
    }

    @Test
    public void getStudyReportsGetsTheFirstPageAndEmitsTheReports() throws Exception {
        respond(0, "", "{\"list\":[{\"user_number\":\"u1\",\"url\":\"https://report.example/1\"}]}");
        TestObserver<String> observer = await(webServer.getStudyReports("9", "tk").map(list -> list.get(0).url));
        // Taken directly rather than through received, because this endpoint is a GET with its
        // fields in the query string.
        RecordedRequest request = mockWebServer.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET", request.getMethod());
        HttpUrl url = request.getRequestUrl();
        assertEquals("/appapi/study_report/studyReportList", url.encodedPath());
        assertEquals("9", url.queryParameter("room_id"));
        assertEquals("1", url.queryParameter("page"));
        assertEquals("40", url.queryParameter("page_size"));
        // The date depends on the day the test runs, so only its four-two-two digit shape is
        // checked.
        assertTrue(url.queryParameter("date").matches("\\d{4}-\\d{2}-\\d{2}"));
        observer.assertValue("https://report.example/1");
    }

    @Test
    public void reportChatMessagePostsTheReportAndEmitsTrue() throws Exception {
        respond(0, "", "{}");
        // GregorianCalendar counts months from 0. send_time comes back zero-padded as
        // year-month-day hour:minute:second.
        Date time = new GregorianCalendar(2024, 0, 2, 3, 4, 5).getTime();
        IMessageModel message = new IMessageModel() {
            public String getContent() {
                return "look";
            }

            public IUserModel getFrom() {
                return user("s1", "Sam");
            }

            public Date getTime() {
                return time;
            }

            public LPConstants.MessageType getMessageType() {
                return LPConstants.MessageType.Image;
            }
        };
        TestObserver<Boolean> observer = await(webServer.reportChatMessage(Arrays.asList("spam", "rude"),
                "p1", "9", user("r1", "Rita"), message));
        HttpUrl form = form(received("/appapi/room/roomChatReport"));
        assertEquals("look", form.queryParameter("message"));
        assertEquals("s1", form.queryParameter("sender"));
        assertEquals("Sam", form.queryParameter("sender_nickname"));
        assertEquals("r1", form.queryParameter("reporter"));
        assertEquals("2024-01-02 03:04:05", form.queryParameter("send_time"));
        // An Image message is reported with type "2".
        assertEquals("2", form.queryParameter("type"));
        // The reasons are joined with a full-width comma, not an ASCII one.
        assertEquals("spam，rude", form.queryParameter("reason"));
        observer.assertValue(true);
    }

    @Test
    public void uploadScreenshotPostsJsonWithTheTokenHeader() throws Exception {
        // For the screenshot upload, a non-zero err_no is emitted as the result's errNo instead of
        // an error.
        respond(201, "created", "{}");
        TestObserver<Integer> observer = await(webServer.uploadScreenshot(mockWebServer.url("/shot").toString(),
                "tk", "c1", "id1", "Ann", "u1", 2, 1, 0, "QUJD").map(result -> result.errNo));
        RecordedRequest request = received("/shot");
        // The token goes in an Authorization header with a "Token " prefix, and the body is JSON
        // rather than a form.
        assertEquals("Token tk", request.getHeader("Authorization"));
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        JsonObject json = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        assertEquals("c1", json.get("courseId").getAsString());
        assertEquals("u1", json.get("userNumber").getAsString());
        assertEquals(2, json.get("userType").getAsInt());
        // position and type are sent as strings while userType stays a number. The image data is
        // prefixed to form a PNG data URL.
        assertEquals("1", json.get("position").getAsString());
        assertEquals("0", json.get("type").getAsString());
        assertEquals("data:image/png;base64,QUJD", json.get("blob").getAsString());
        observer.assertValue(201);
    }

    @Test
    public void testUploadNetSpeedUploadsTheFileAndReportsProgress() throws Exception {
        respond(0, "", "{}");
        Recorder recorder = new Recorder();
        webServer.testUploadNetSpeed(file("speed.bin").getPath(), recorder);
        recorder.await();
        RecordedRequest request = received("/appapi/detection/upload");
        String body = request.getBody().readUtf8();
        assertEquals("hello", part(body, "upload_net_test"));
        // The file goes in a part named upload_net_test with a generic binary content type.
        assertTrue(body.contains("filename=\"speed.bin\"\r\nContent-Type: application/octet-stream"));
        assertEquals(request.getBodySize(), recorder.total);
        assertEquals(recorder.total, recorder.progress);
    }

    @Test
    public void nonZeroErrNoArrivesAsLPException() throws Exception {
        // Each reply has null data. Across three different endpoints, the envelope's message
        // becomes the exception's message.
        respond(1001, "bad", "null");
        assertLPException("bad", await(webServer.getPlaybackStatus("9")));
        respond(1002, "no packet", "null");
        assertLPException("no packet", await(webServer.createRedPackage(5, 1, 1, "p1", 30, "tk", new JsonObject())));
        respond(1003, "closed", "null");
        assertLPException("closed", await(webServer.enterRoom(42, -1, "u1", "Ann",
                LPConstants.LPUserType.Student, "", "sg", true, null, null)));
    }

    @Test
    public void parseResponseCopiesTheSpecialEnvHeader() throws Exception {
        // Enqueued by hand, because respond cannot add the special-env header.
        mockWebServer.enqueue(new MockResponse().setHeader("special-env", "gray")
                .setBody("{\"err_no\":0,\"message\":\"\",\"data\":{\"token\":\"tk\"}}"));
        JsonObject data = await(webServer.quickEnterRoom("c0de", "Ann", "", null)).values().get(0);
        assertEquals("c0de", form(received("/appapi/room/quickenter")).queryParameter("code"));
        // The header's value is copied into the data as special_environment. The second reply has
        // no header, so the key is absent.
        assertEquals("gray", data.get("special_environment").getAsString());
        assertEquals("tk", data.get("token").getAsString());
        respond(0, "", "{\"token\":\"tk\"}");
        assertFalse(await(webServer.quickEnterRoom("c0de", "Ann", "", null)).values().get(0)
                .has("special_environment"));
    }

    @Test
    public void rawPostRequestAnswerIsReadOnTheMainThreadAfterTheStreamCompletes() throws Exception {
        // The 20,000-character text is posted on an io thread and parsed in map on the main
        // thread. It must come back whole.
        String text = "x".repeat(20_000);
        respond(0, "", "{\"text\":\"" + text + "\"}");
        TestObserver<JsonObject> observer = await(webServer.postRequest(mockWebServer.url("/raw").toString(),
                BJRequestBody.createWithFormEncode(new HashMap<>())).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).map(webServer::parseResponse));
        observer.assertNoErrors();
        assertEquals(text, observer.values().get(0).get("text").getAsString());
    }

    @Test
    public void uploadScreenshotFailsOnErrNoZero() throws Exception {
        respond(0, "not stored", "{}");
        assertLPException("not stored", await(webServer.uploadScreenshot(mockWebServer.url("/shot").toString(),
                "tk", "c1", "id1", "Ann", "u1", 2, 1, 0, "QUJD")));
    }

    @Test
    public void getUnansweredQuestionGivesPlaceholderWithoutAnObject() throws Exception {
        // A data array gives a placeholder question with id "-1", and a data object gives its own
        // id.
        respond(0, "", "[]");
        await(webServer.getUnansweredQuestion("9", "tk", "u1").map(question -> question.id)).assertValue("-1");
        respond(0, "", "{\"id\":\"q7\",\"question_content\":\"why?\"}");
        await(webServer.getUnansweredQuestion("9", "tk", "u1").map(question -> question.id)).assertValue("q7");
    }

    @Test
    public void deleteVideoIsTrueOnlyWhenTheServerEchoesTheId() throws Exception {
        // The result is true only when the echoed video_id equals the requested id: v1 against v1
        // is true, and v2 against v1 is false. The id is sent in the fid field.
        respond(0, "", "{\"video_id\":\"v1\"}");
        await(webServer.deleteVideo("9", "tk", "u1", "v1")).assertValue(true);
        assertEquals("v1", form(received("/appapi/doc/deleteVideo")).queryParameter("fid"));
        respond(0, "", "{\"video_id\":\"v2\"}");
        await(webServer.deleteVideo("9", "tk", "u1", "v1")).assertValue(false);
    }

    @Test
    public void getGoodsListSendsPageAndPageSizeOnlyWhenGiven() throws Exception {
        String data = "{\"list\":[{\"id\":\"g1\"}],\"total\":1}";
        respond(0, "", data);
        // The one-argument overload sends neither page nor page_size. The two-argument one sends
        // page 2 only, and the four-argument one sends page 2 and page_size 20.
        await(webServer.getGoodsList("9").map(result -> result.getProductModels().get(0).getId())).assertValue("g1");
        HttpUrl form = form(received("/appapi/room/getRoomGoodsList"));
        assertEquals("9", form.queryParameter("room_id"));
        assertNull(form.queryParameter("page"));
        assertNull(form.queryParameter("page_size"));
        respond(0, "", data);
        await(webServer.getGoodsList("9", 2));
        form = form(received("/appapi/room/getRoomGoodsList"));
        assertEquals("2", form.queryParameter("page"));
        assertNull(form.queryParameter("page_size"));
        respond(0, "", data);
        await(webServer.getGoodsList("9", 2, 20, 7));
        form = form(received("/appapi/room/getRoomGoodsList"));
        assertEquals("2", form.queryParameter("page"));
        assertEquals("20", form.queryParameter("page_size"));
    }

    @Test
    public void enterRoomLeavesOutOrEmptiesGroupId() throws Exception {
        respond(0, "", "{}");
        // A group id of -1 leaves group_id out of the form, while -2 sends it empty.
        await(webServer.enterRoom(42, -1, "u1", "Ann", LPConstants.LPUserType.Student, "", "sg", false, null, null));
        HttpUrl form = form(received("/appapi/room/enter"));
        assertFalse(form.queryParameterNames().contains("group_id"));
        assertEquals("0", form.queryParameter("user_status"));
        respond(0, "", "{}");
        await(webServer.enterRoom(42, -2, "u1", "Ann", LPConstants.LPUserType.Student, "", "sg", false, null, null));
        assertEquals("", form(received("/appapi/room/enter")).queryParameter("group_id"));
    }

    /**
     * data is spliced in as raw JSON text, so callers pass a JSON literal such as null, [] or an
     * object.
     */
    private void respond(int errNo, String message, String data) {
        mockWebServer.enqueue(new MockResponse()
                .setBody("{\"err_no\":" + errNo + ",\"message\":\"" + message + "\",\"data\":" + data + "}"));
    }

    /** Subscribes and idles the main looper until the stream delivers a value or an error. */
    private static <T> TestObserver<T> await(Observable<T> stream) throws InterruptedException {
        TestObserver<T> observer = stream.test();
        // Waits at most 10 s and returns the observer either way, so the caller's own assertions
        // report a missing value or an error.
        long end = System.currentTimeMillis() + 10_000;
        while (observer.valueCount() == 0 && observer.errorCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Idling runs the callbacks posted to the main thread, such as those after
            // observeOn(mainThread).
            shadowOf(Looper.getMainLooper()).idle();
        }
        return observer;
    }

    /** The next request, checked to be a POST to the path with the common headers. */
    private RecordedRequest received(String path) throws InterruptedException {
        // Waits up to 5 s for the next request in arrival order, so each test takes requests in
        // the order it made them.
        RecordedRequest request = mockWebServer.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals(path, request.getRequestUrl().encodedPath());
        assertEquals("v1", request.getHeader("version"));
        // Besides version, every request must carry the fixed VERSION-CODE and a User-Agent ending
        // in "|" plus the SDK version.
        assertEquals("20221130", request.getHeader("VERSION-CODE"));
        assertTrue(request.getHeader("User-Agent").endsWith("|" + LPSdkVersionUtils.getSdkVersion()));
        return request;
    }

    private static HttpUrl form(RecordedRequest request) {
        // The form body is parsed as a query string behind a placeholder URL, so HttpUrl
        // percent-decodes each field.
        return HttpUrl.parse("http://form.example/?" + request.getBody().readUtf8());
    }

    private static String part(String body, String name) {
        // Finds the first part with this name, skips its headers up to the blank line (the +4
        // passes "\r\n\r\n"), and reads up to the next boundary line. For example, the token part
        // whose value is tk returns "tk". The name is used as the assertion message.
        int header = body.indexOf("name=\"" + name + "\"");
        assertTrue(name, header >= 0);
        int start = body.indexOf("\r\n\r\n", header) + 4;
        return body.substring(start, body.indexOf("\r\n--", start));
    }

    private static void assertLPException(String message, TestObserver<?> observer) {
        // The error must be an LPException, and the first error's message must match.
        observer.assertError(LPException.class);
        assertEquals(message, observer.errors().get(0).getMessage());
    }

    private File file(String name) throws IOException {
        File file = folder.newFile(name);
        // Every file holds the five bytes of "hello", which the upload tests expect back as the
        // part's content.
        Files.write(file.toPath(), "hello".getBytes());
        return file;
    }

    /**
     * A minimal user whose avatar is its name plus ".png".
     */
    private static IUserModel user(String number, String name) {
        return new IUserModel() {
            public String getNumber() {
                return number;
            }

            public String getName() {
                return name;
            }

            public String getAvatar() {
                return name + ".png";
            }
        };
    }

    private static class Recorder implements BJProgressCallback {
        /**
         * Counted down once by whichever of onFailure or onResponse runs. The fields are volatile
         * so the test thread reads what the callbacks wrote.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile long progress;
        volatile long total;
        volatile String body;
        volatile HttpException failure;

        @Override
        public void onProgress(long progress, long total) {
            // Keeps only the latest pair, since the tests compare the final values.
            this.progress = progress;
            this.total = total;
        }

        @Override
        public void onFailure(HttpException e) {
            failure = e;
            done.countDown();
        }

        @Override
        public void onResponse(BJResponse response) {
            try {
                body = response.getResponseString();
            } catch (IOException e) {
                // A failure to read the body is stored like a request failure, so await reports
                // it.
                failure = new HttpException(e);
            }
            done.countDown();
        }

        String await() throws InterruptedException {
            // Fails if neither callback runs within 10 s, or if a failure was recorded.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertNull(failure);
            return body;
        }
    }
}
