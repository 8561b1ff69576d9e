/*
 * Wraps the live-room HTTP API. Each public method builds a form-encoded, multipart, JSON or
 * query-string request against baseUrl or apiUrl, adds the common headers, and sends it through
 * the shared LPRxNetRequestManager. Most Observable methods go through postChecked, which turns a
 * null result or a non-zero errNo into an error through checkResult and then maps the
 * LPShortResult data into a model. The room-entry calls instead go through postRequest and
 * parseResponse. Callback-style uploads and list calls pass a tag and a BJNetCallback or
 * BJProgressCallback, and cancelRequests hands a tag to the manager's cancelCalls. The instance
 * holds state that later calls read: the version header value, the dualTeacher flag used at entry
 * time, and dateTimeFormat.
 */
package com.baijiayun.livecore.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.baijiahulian.common.networkv2.BJNetCallback;
import com.baijiahulian.common.networkv2.BJNetworkClient;
import com.baijiahulian.common.networkv2.BJProgressCallback;
import com.baijiahulian.common.networkv2.BJRequestBody;
import com.baijiahulian.common.networkv2.BJResponse;
import com.baijiahulian.common.networkv2.HttpException;
import com.baijiayun.livecore.LiveSDK;
import com.baijiayun.livecore.LPRxNetRequestManager;
import com.baijiayun.livecore.context.LPConstants;
import com.baijiayun.livecore.context.LPException;
import com.baijiayun.livecore.models.LPBranchHallInfo;
import com.baijiayun.livecore.models.LPCheckRecordStatusModel;
import com.baijiayun.livecore.models.LPLiveProductModel;
import com.baijiayun.livecore.models.LPPlaybackProcessStatusModel;
import com.baijiayun.livecore.models.LPQuizListModel;
import com.baijiayun.livecore.models.LPQuizModel;
import com.baijiayun.livecore.models.LPQuizUrlModel;
import com.baijiayun.livecore.models.LPSDKReportModel;
import com.baijiayun.livecore.models.LPShortResult;
import com.baijiayun.livecore.models.LPStudyReEnterInfo;
import com.baijiayun.livecore.models.LPStudyReportModel;
import com.baijiayun.livecore.models.LPStudyRoomNote;
import com.baijiayun.livecore.models.LPStudyRoomQuestionModel;
import com.baijiayun.livecore.models.LPUploadDocModel;
import com.baijiayun.livecore.models.LPUploadHomeworkUserModel;
import com.baijiayun.livecore.models.LPUploadScreenshotResult;
import com.baijiayun.livecore.models.LPUploadingDocumentModel;
import com.baijiayun.livecore.models.LPWarmingUpVideoModel;
import com.baijiayun.livecore.models.courseware.LPMediaCoursewareModel;
import com.baijiayun.livecore.models.file.cloudfile.LPReqCloudDeleteModel;
import com.baijiayun.livecore.models.file.cloudfile.LPReqCloudFileAllModel;
import com.baijiayun.livecore.models.graphiclive.LPGraphicLiveDataModel;
import com.baijiayun.livecore.models.imodels.IMessageModel;
import com.baijiayun.livecore.models.imodels.IUserModel;
import com.baijiayun.livecore.models.roomresponse.LPExpReportProgressModel;
import com.baijiayun.livecore.models.roomresponse.LPExpReportTaskModel;
import com.baijiayun.livecore.models.roomresponse.LPResSellProductModel;
import com.baijiayun.livecore.utils.CommonUtils;
import com.baijiayun.livecore.utils.LPJsonUtils;
import com.baijiayun.livecore.utils.LPLogger;
import com.baijiayun.livecore.utils.LPSdkVersionUtils;
import com.baijiayun.livecore.utils.MD5Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class LPWebServer {
    /**
     * Value stored in dualTeacher while dual-teacher mode is off; setDualTeacher stores 1 when it
     * is on.
     */
    public static final int DUAL_TEACHER_OFF = 0;
    /**
     * Used only by reportChatMessage to format send_time as year-month-day and 24-hour time. The
     * pattern comes from the device's default locale, captured once in the constructor.
     */
    public final SimpleDateFormat dateTimeFormat;
    /**
     * Shared by every request in this class. It is public and reassignable, which is why
     * cancelRequests checks it for null before use.
     */
    public LPRxNetRequestManager requestManager;
    /**
     * Sent as the dual_teacher form field by enterRoom and quickEnterRoom. It is read when those
     * methods run, so setDualTeacher must be called before entering the room to have any effect.
     */
    public int dualTeacher = DUAL_TEACHER_OFF;
    /**
     * Derived in the constructor as baseUrl plus "appapi/". Several methods instead write baseUrl
     * plus "appapi/..." directly, which reaches the same prefix.
     */
    public String apiUrl;
    public String baseUrl;
    /**
     * Sent unchanged as the "version" header on every request that goes through addCommonHeaders.
     */
    public String version;

    /**
     * The base URL is used by plain concatenation, so it needs a trailing slash. For a base that
     * ends in "/", apiUrl becomes that base followed by "appapi/".
     */
    public LPWebServer(BJNetworkClient client, String baseUrl, String version) {
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The manager gets an LPShortResultTypeAdapter, the same adapter type that parseResponse
        // creates to decode raw responses.
        requestManager = new LPRxNetRequestManager(client, new LPJsonUtils.LPShortResultTypeAdapter());
        this.baseUrl = baseUrl;
        this.apiUrl = baseUrl.concat("appapi/");
        this.version = version;
    }

    /**
     * Builds a dedicated network client and wraps it in a new instance. HTTP/2 is disabled,
     * caching goes to the context's cache directory, logging follows LPLogger.enable with logged
     * bodies capped at 8192 bytes, and connect, read and write timeouts are each 30 seconds.
     */
    public static LPWebServer getNewInstance(Context context, String baseUrl, String version) {
        BJNetworkClient client = new BJNetworkClient.Builder()
                .setCacheDir(context.getCacheDir())
                .setEnableHttp2x(false)
                .setEnableLog(LPLogger.enable)
                .setBodyLogMaxSize(8192)
                .setConnectTimeoutAtSeconds(30)
                .setReadTimeoutAtSeconds(30)
                .setWriteTimeoutAtSeconds(30)
                .build();

        return new LPWebServer(client, baseUrl, version);
    }

    /**
     * Sends the full room-entry form and emits the server's data object, possibly with an added
     * special_environment property. Server error codes arrive as an LPException from
     * parseResponse.
     */
    public Observable<JsonObject> enterRoom(long roomId, int groupId, String userNumber, String userName,
                                     LPConstants.LPUserType userRole, String userAvatar, String sign,
                                     boolean isEnterOnline, String replaceUserRole, String customStr) {
        // The map is sized for 12 entries. With every optional field present it holds up to 16,
        // and HashMap simply grows to fit.
        HashMap<String, String> params = new HashMap<>(12);
        params.put("room_id", String.valueOf(roomId));
        params.put("user_number", userNumber);
        params.put("user_name", userName);
        params.put("user_role", String.valueOf(userRole.getType()));
        params.put("user_avatar", userAvatar);
        params.put("sign", sign);
        // groupId has two sentinel values. -1 leaves group_id out of the form entirely, -2 sends
        // it as an empty string, and any other value is sent as its decimal text, so 3 is sent as
        // "3".
        if (groupId != -1) {
            if (groupId == -2) {
                params.put("group_id", "");
            } else {
                params.put("group_id", String.valueOf(groupId));
            }
        }
        // These capability flags are fixed at "1" and are repeated in quickEnterRoom, so the two
        // entry paths advertise the same client features.
        params.put("supports_audition", "1");
        params.put("support_tencent_webrtc", "1");
        // The current dualTeacher value is sent as "0" or "1".
        params.put("dual_teacher", String.valueOf(dualTeacher));
        params.put("support_live_sell", "1");
        params.put("support_brtc", "1");
        if (!TextUtils.isEmpty(customStr)) {
            params.put("customstr", customStr);
        }
        // Whether the user enters as online is encoded as "1" or "0".
        params.put("user_status", isEnterOnline ? "1" : "0");
        if (!TextUtils.isEmpty(replaceUserRole)) {
            params.put("replace_user_role", replaceUserRole);
        }
        params.put("always_return_lamp", "1");
        // Uses postRequest, so the raw BJResponse is decoded by parseResponse instead of being
        // checked by postChecked. The map sits upstream of observeOn, so only the parsed
        // JsonObject is delivered on the Android main thread.
        return postRequest(apiUrl + "room/enter", BJRequestBody.createWithFormEncode(params))
                .map(this::parseResponse)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Joins a relative path onto apiUrl and passes the result through CommonUtils.getTransFormUrl,
     * the same treatment several upload and list methods give their own endpoint paths.
     */
    public String buildApiUrl(String path) {
        return CommonUtils.getTransFormUrl(apiUrl + path);
    }

    /**
     * Enters a room by short code instead of room id and credentials. It uses the same decoding
     * and threading as enterRoom.
     */
    public Observable<JsonObject> quickEnterRoom(String shortCode, String userName, String userAvatar,
                                          String customStr) {
        HashMap<String, String> params = new HashMap<>();
        params.put("code", shortCode);
        params.put("user_name", userName);
        // Unlike enterRoom, which always sends user_avatar, this call adds it only when it is
        // non-empty.
        if (!TextUtils.isEmpty(userAvatar)) {
            params.put("user_avatar", userAvatar);
        }
        params.put("supports_audition", "1");
        params.put("support_tencent_webrtc", "1");
        params.put("dual_teacher", String.valueOf(dualTeacher));
        params.put("support_live_sell", "1");
        params.put("support_brtc", "1");
        params.put("always_return_lamp", "1");
        if (!TextUtils.isEmpty(customStr)) {
            params.put("customstr", customStr);
        }
        return postRequest(apiUrl + "room/quickenter", BJRequestBody.createWithFormEncode(params))
                .map(this::parseResponse)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Uploads one file as multipart field "Filedata" with an image media type and emits the parsed
     * upload model. The cast of data to JsonObject fails, and so errors the stream, if the server
     * returns a non-object data value.
     */
    public Observable<LPUploadDocModel> uploadDoc(String token, String fileString) {
        File imageFile = new File(fileString);
        String path = apiUrl + "doc/upload";
        Map<String, String> params = new HashMap<>(2);
        params.put("token", token);
        BJRequestBody bjRequestBody = BJRequestBody.createWithMultiForm(params, "Filedata",
                imageFile, BJRequestBody.MEDIA_TYPE_IMAGE);
        return postChecked(path, bjRequestBody)
                .map(result -> LPJsonUtils.parseJsonObject((JsonObject) result.data, LPUploadDocModel.class))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 查询ppt备课信息
     */
    public Observable<LPShortResult> getPptRemark(String docFileIds, String roomId, String token) {
        // The file ids go under the single key "fid". The URL is passed through getTransFormUrl,
        // while getDocProgress and getDocImages send their paths to apiUrl unchanged.
        HashMap<String, String> params = new HashMap<>(2);
        params.put("fid", docFileIds);
        params.put("room_id", roomId);
        params.put("token", token);
        return postChecked(CommonUtils.getTransFormUrl(apiUrl + "doc/getPPTRemark"), BJRequestBody.createWithFormEncode(params));
    }

    /**
     * Emits the checked LPShortResult unparsed, so callers read the progress fields from its data
     * themselves.
     */
    public Observable<LPShortResult> getDocProgress(String roomId, String token, String docFileIds) {
        HashMap<String, String> params = new HashMap<>(3);
        params.put("token", token);
        params.put("fids", docFileIds);
        params.put("room_id", roomId);
        return postChecked(apiUrl + "doc/getProgress", BJRequestBody.createWithFormEncode(params));
    }

    /**
     * 上传网络测速文件
     *
     * @param filePath 本地文件路径
     * @param callback 上传进度回调
     */
    public void testUploadNetSpeed(String filePath, BJProgressCallback callback) {
        // Posts a file under the multipart field "upload_net_test" with no other form fields.
        // Progress and completion are reported only through the given BJProgressCallback.
        String path = baseUrl + "appapi/detection/upload";
        File file = new File(filePath);
        BJRequestBody bjRequestBody = BJRequestBody.createWithMultiForm(new HashMap<>(), "upload_net_test",
                file, BJRequestBody.MEDIA_TYPE_STREAM);
        Map<String, String> headerMap = new HashMap<>(2);
        addCommonHeaders(headerMap);
        // The File object is passed as the first argument of executeAsync, the position where
        // other callback-style calls pass their tag.
        requestManager.newPostCall(CommonUtils.getTransFormUrl(path), bjRequestBody, headerMap)
                .executeAsync(file, callback);
    }

    /**
     * Posts with the common headers and emits the raw BJResponse without looking at errNo and
     * without choosing threads. Callers such as enterRoom and uploadAttachment decide how to check
     * the result and where to observe it.
     */
    public final Observable<BJResponse> postRequest(String url, BJRequestBody params) {
        Map<String, String> headerMap = new HashMap<>(2);
        addCommonHeaders(headerMap);
        return requestManager.rxPost(url, params, headerMap, BJResponse.class);
    }

    /**
     * Posts the room id and converts data.list into models, one model per array element, in array
     * order.
     */
    public Observable<List<LPMediaCoursewareModel>> getVideoDocList(String roomId) {
        String url = baseUrl + "appapi/doc/getVideoDocList";
        HashMap<String, String> params = new HashMap<>(2);
        params.put("room_id", roomId);
        // This map comes after postChecked's observeOn, so the JSON parsing here runs on the
        // Android main thread.
        return postChecked(url, BJRequestBody.createWithFormEncode(params)).map(result -> {
            List<LPMediaCoursewareModel> list = new ArrayList<>();
            JsonObject jsonObject = LPJsonUtils.toJsonObject(result.data);
            // If data has no "list" member, getAsJsonArray returns null and the loop throws a
            // NullPointerException, which reaches the subscriber as an error.
            JsonArray jsonArray = jsonObject.getAsJsonArray("list");
            for (JsonElement jsonElement : jsonArray) {
                LPMediaCoursewareModel model = LPJsonUtils.gson.fromJson(jsonElement, LPMediaCoursewareModel.class);
                list.add(model);
            }
            return list;
        });
    }

    /**
     * Posts to a caller-supplied quiz URL with the numeric quiz type. The cast of data to
     * JsonObject means a non-object data value ends in an error.
     */
    public Observable<LPQuizModel> getExamQuiz(String quizUrl, String userNumber, long quizId,
                                        LPConstants.LPExamQuizType quizType, long roomId, String token) {
        HashMap<String, String> params = new HashMap<>(5);
        params.put("user_number", userNumber);
        params.put("quiz_id", String.valueOf(quizId));
        params.put("type", String.valueOf(quizType.getType()));
        params.put("room_id", String.valueOf(roomId));
        params.put("token", token);
        return postChecked(quizUrl, BJRequestBody.createWithFormEncode(params))
                .map(result -> LPJsonUtils.parseJsonObject((JsonObject) result.data, LPQuizModel.class));
    }

    /**
     * Asks the server to build a student report through a GET request and emits the task_no string
     * from the response data. getTaskState takes a task number of this kind.
     */
    public Observable<String> createStudentReport(String token, String roomId) {
        String url = baseUrl + "appapi/study_report/createStudentReport";
        HashMap<String, String> params = new HashMap<>(2);
        params.put("room_id", roomId);
        params.put("token", token);
        // Parameters are appended as query parameters in HashMap iteration order, so the order of
        // keys in the URL is not fixed.
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        // rxGet results are not passed through checkResult. A data object without task_no makes
        // get return null, and getAsString then throws inside map, giving an error.
        return requestManager.rxGet(uriBuilder.toString(), LPShortResult.class).map(result -> {
            JsonObject jsonObject = LPJsonUtils.toJsonObject(result.data);
            return jsonObject.get("task_no").getAsString();
        });
    }

    /**
     * 获取课件图片
     */
    public Observable<LPShortResult> getDocImages(String roomId, String token, String docFileIds) {
        // Like getDocProgress, this emits the checked result unparsed and leaves reading the image
        // data to the caller.
        HashMap<String, String> params = new HashMap<>(3);
        params.put("room_id", roomId);
        params.put("token", token);
        params.put("fids", docFileIds);
        return postChecked(apiUrl + "doc/getImage", BJRequestBody.createWithFormEncode(params));
    }

    /**
     * Same request as getExamQuiz without the "type" field.
     */
    public Observable<LPQuizModel> getQuiz(String quizUrl, String userNumber, long quizId, long roomId, String token) {
        HashMap<String, String> params = new HashMap<>(4);
        params.put("user_number", userNumber);
        params.put("quiz_id", String.valueOf(quizId));
        params.put("room_id", String.valueOf(roomId));
        params.put("token", token);
        return postChecked(quizUrl, BJRequestBody.createWithFormEncode(params))
                .map(result -> LPJsonUtils.parseJsonObject((JsonObject) result.data, LPQuizModel.class));
    }

    /**
     * Emits the questionnaire URL when the server reports is_need_fill as true, and an empty
     * string otherwise. Callers can treat "" as nothing to fill.
     */
    public Observable<String> getQuestionnaireUrl(String roomId, String uuid, String token) {
        String url = baseUrl + "appapi/questionnaire/isNeedFill";
        HashMap<String, String> params = new HashMap<>(3);
        params.put("room_id", roomId);
        params.put("uuid", uuid);
        params.put("token", token);
        return postChecked(url, BJRequestBody.createWithFormEncode(params)).map(result -> {
            String questionUrl = "";
            if (result.errNo != 0) {
                return questionUrl;
            }
            JsonObject jsonObject = LPJsonUtils.toJsonObject(result.data);
            // Both is_need_fill and, when it is true, question_url must be present. A missing
            // member yields null and the following getAs call throws.
            if (jsonObject.get("is_need_fill").getAsBoolean()) {
                return jsonObject.get("question_url").getAsString();
            }
            return questionUrl;
        });
    }

    public Observable<LPPlaybackProcessStatusModel> getPlaybackStatus(String roomId) {
        HashMap<String, String> params = new HashMap<>(1);
        params.put("room_id", String.valueOf(roomId));
        // Posts only the room id and parses the data object into the playback status model.
        return postChecked(apiUrl + "room/getPlaybackStatus", BJRequestBody.createWithFormEncode(params)).map(result -> LPJsonUtils.parseJsonObject((JsonObject) result.data, LPPlaybackProcessStatusModel.class));
    }

    public Observable<LPCheckRecordStatusModel> checkRecordStatus(String roomId) {
        HashMap<String, String> params = new HashMap<>(1);
        params.put("room_id", String.valueOf(roomId));
        // Same shape as getPlaybackStatus, against the record-status endpoint.
        return postChecked(apiUrl + "room/checkRecordStatus", BJRequestBody.createWithFormEncode(params)).map(result -> LPJsonUtils.parseJsonObject((JsonObject) result.data, LPCheckRecordStatusModel.class));
    }

    public Observable<LPExpReportProgressModel> getExpReportProgress(long roomId, String token) {
        // This endpoint, like the red-package, award and room-enter ones, lives under baseUrl's
        // "web/" path instead of apiUrl.
        String url = this.baseUrl + "web/course/getExpReportProgress";
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("room_id", String.valueOf(roomId));
        paramsMap.put("token", token);
        return postChecked(url, BJRequestBody.createWithFormEncode(paramsMap)).map(result -> {
            return LPJsonUtils.parseJsonObject((JsonObject) result.data, LPExpReportProgressModel.class);
        });
    }

    public Observable<LPExpReportTaskModel> getExpReportTask(long roomId, String token) {
        // Logs the room id before the request is built.
        LPLogger.d("******LPWebServer", "requestExpReportTask : " + roomId);
        String url = this.baseUrl + "web/course/getExpReportTask";
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("room_id", String.valueOf(roomId));
        paramsMap.put("token", token);
        return postChecked(url, BJRequestBody.createWithFormEncode(paramsMap)).map(result -> {
            return LPJsonUtils.parseJsonObject((JsonObject) result.data, LPExpReportTaskModel.class);
        });
    }

    /**
     * Decodes a raw response with a new LPShortResultTypeAdapter and unwraps its data. A non-zero
     * errNo is thrown as LPException carrying the server's code and message, so subscribers
     * receive it through onError.
     */
    public final JsonObject parseResponse(BJResponse bjResponse) throws IOException {
        LPShortResult shortResult = new LPJsonUtils.LPShortResultTypeAdapter().jsonStringToModel(LPShortResult.class, bjResponse.getResponseString());
        if (shortResult.errNo != 0) {
            throw new LPException(shortResult.errNo, shortResult.message);
        }
        // data is cast to JsonObject. Successful responses whose data is an array or a primitive
        // would throw a ClassCastException here.
        JsonObject result = (JsonObject) shortResult.data;
        // Only the first value of the "special-env" header is copied into the result, under
        // "special_environment". When the header is absent, the data object is returned as is.
        List<String> headerList = bjResponse.headers().get("special-env");
        if (headerList != null && headerList.size() > 0) {
            result.addProperty("special_environment", headerList.get(0));
        }
        return result;
    }

    /**
     * Emits the student's unanswered question. When data is not a JSON object (for example null or
     * an array), it emits an empty model whose id is "-1", which callers can test for.
     */
    public Observable<LPStudyRoomQuestionModel> getUnansweredQuestion(String roomId, String token, String studentNumber) {
        String url = baseUrl + "appapi/coach/getQuestionNotAnswer";
        HashMap<String, String> params = new HashMap<>();
        params.put("room_id", roomId);
        params.put("token", token);
        params.put("student_number", studentNumber);
        return postChecked(url, BJRequestBody.createWithFormEncode(params)).map(result -> {
            if (!(result.data instanceof JsonObject)) {
                LPStudyRoomQuestionModel emptyModel = new LPStudyRoomQuestionModel();
                emptyModel.setId("-1");
                return emptyModel;
            }
            // data is serialized back to text and parsed again into the model type.
            return LPJsonUtils.parseString(LPJsonUtils.toString(result.data), LPStudyRoomQuestionModel.class);
        });
    }

    /**
     * Emits true for each response that postChecked accepts. Server error codes arrive as onError
     * instead of false.
     */
    public Observable<Boolean> recallQuestion(String roomId, String token, String studentNumber) {
        String url = baseUrl + "appapi/coach/recallQuestion";
        HashMap<String, String> params = new HashMap<>();
        params.put("room_id", roomId);
        params.put("token", token);
        params.put("student_number", studentNumber);
        return postChecked(url, BJRequestBody.createWithFormEncode(params)).map(result -> true);
    }

    /**
     * 上传文档
     */
    public void uploadDocFile(String token, String fileString, Object tag, BJProgressCallback callback) {
        // Sends the same multipart "Filedata" upload as uploadDoc, but reports progress through a
        // callback instead of an Observable. The caller's tag argument is not used, and the File
        // is passed in the tag position.
        File imageFile = new File(fileString);
        Map<String, String> params = new HashMap<>(2);
        params.put("token", token);
        BJRequestBody bjRequestBody = BJRequestBody.createWithMultiForm(params, "Filedata",
                imageFile, BJRequestBody.MEDIA_TYPE_IMAGE);
        Map<String, String> headerMap = new HashMap<>(2);
        addCommonHeaders(headerMap);
        String path = CommonUtils.getTransFormUrl(apiUrl + "doc/upload");
        requestManager.newPostCall(path, bjRequestBody, headerMap).executeAsync(imageFile, callback);
    }

    /**
     * Asks the server to delete a video and emits true only when the video_id echoed back in data
     * equals the requested videoId.
     */
    public Observable<Boolean> deleteVideo(String roomId, String token, String uid, String videoId) {
        String url = baseUrl + "appapi/doc/deleteVideo";
        Map<String, String> params = new HashMap<>(4);
        params.put("room_id", roomId);
        params.put("token", token);
        params.put("fid", videoId);
        params.put("uid", uid);
        return postChecked(url, BJRequestBody.createWithFormEncode(params))
                .map(result -> {
                    JsonObject jsonObject = LPJsonUtils.toJsonObject(result.data);
                    // A response without video_id makes get return null, and getAsString then
                    // throws inside map.
                    String vid = jsonObject.get("video_id").getAsString();
                    return videoId.equals(vid);
                });
    }

    /**
     * Re-serializes data and parses it into the warming-up video model.
     */
    public Observable<LPWarmingUpVideoModel> getWarmingUpVideos(String roomId, String token) {
        String url = baseUrl + "appapi/video/getWarmingUpVideoList";
        Map<String, String> params = new HashMap<>(2);
        params.put("room_id", roomId);
        params.put("token", token);
        return postChecked(url, BJRequestBody.createWithFormEncode(params)).map(result ->
                LPJsonUtils.parseString(LPJsonUtils.toString(result.data), LPWarmingUpVideoModel.class));
    }

    /**
     * Uploads a chat file under "Filedata" with the room id and token. Unlike the other uploads,
     * it passes the caller's tag to executeAsync, so cancelRequests(tag) can target it.
     */
    public void uploadChatFile(String roomId, String token, String fileString, Object tag,
                               BJProgressCallback callback) {
        File imageFile = new File(fileString);
        Map<String, String> params = new HashMap<>(2);
        params.put("room_id", roomId);
        params.put("token", token);
        BJRequestBody bjRequestBody = BJRequestBody.createWithMultiForm(params, "Filedata",
                imageFile, BJRequestBody.MEDIA_TYPE_IMAGE);
        Map<String, String> headerMap = new HashMap<>(2);
        addCommonHeaders(headerMap);
        String path = CommonUtils.getTransFormUrl(apiUrl + "doc/uploadChatFile");
        requestManager.newPostCall(path, bjRequestBody, headerMap).executeAsync(tag, callback);
    }

    /**
     * Fetches the first page of study reports, at most 40 per page, for the current day, through a
     * GET with query parameters.
     */
    public Observable<List<LPStudyReportModel>> getStudyReports(String roomId, String token) {
        String url = baseUrl + "appapi/study_report/studyReportList";
        Map<String, String> params = new HashMap<>(5);
        params.put("room_id", roomId);
        params.put("token", token);
        params.put("page", "1");
        params.put("page_size", "40");
        // The date uses the device's default locale and current clock, formatted as
        // year-month-day.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        params.put("date", dateFormat.format(new Date()));
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        // Like the other rxGet calls, errNo is not checked here. A missing "list" gives a null
        // array and a NullPointerException in the loop.
        return requestManager.rxGet(uriBuilder.toString(), LPShortResult.class).map(result -> {
            List<LPStudyReportModel> list = new ArrayList<>();
            JsonObject jsonObject = LPJsonUtils.toJsonObject(result.data);
            JsonArray jsonArray = jsonObject.getAsJsonArray("list");
            for (JsonElement jsonElement : jsonArray) {
                LPStudyReportModel model = LPJsonUtils.gson.fromJson(jsonElement, LPStudyReportModel.class);
                list.add(model);
            }
            return list;
        });
    }

    /**
     * Uploads a presentation file to the same doc/upload endpoint as uploadDoc. It uses a stream
     * media type and sends ppt_animation "1" only when animation is requested; otherwise the field
     * is absent.
     */
    public void uploadPptFile(String token, String fileString, boolean isAnimPPT, Object tag,
                              BJProgressCallback callback) {
        File pptFile = new File(fileString);
        Map<String, String> params = new HashMap<>(2);
        params.put("token", token);
        if (isAnimPPT) {
            params.put("ppt_animation", "1");
        }
        BJRequestBody bjRequestBody = BJRequestBody.createWithMultiForm(params, "Filedata",
                pptFile, BJRequestBody.MEDIA_TYPE_STREAM);
        Map<String, String> headerMap = new HashMap<>(2);
        addCommonHeaders(headerMap);
        String path = CommonUtils.getTransFormUrl(apiUrl + "doc/upload");
        requestManager.newPostCall(path, bjRequestBody, headerMap).executeAsync(pptFile, callback);
    }

    /**
     * Attaches the uploader's number, name and numeric role from the model. The model must be
     * non-null, since its getters are called directly.
     */
    public void uploadHomework(String token, String roomId, String fileString,
                               LPUploadHomeworkUserModel uploadHomeworkUserModel,
                               BJProgressCallback callback) {
        File file = new File(fileString);
        Map<String, String> params = new HashMap<>(5);
        params.put("token", token);
        params.put("room_id", roomId);
        params.put("user_number", uploadHomeworkUserModel.getUserNumber());
        params.put("user_name", uploadHomeworkUserModel.getUserName());
        params.put("user_role", String.valueOf(uploadHomeworkUserModel.getUserType().getType()));
        BJRequestBody bjRequestBody = BJRequestBody.createWithMultiForm(params, "Filedata",
                file, BJRequestBody.MEDIA_TYPE_STREAM);
        Map<String, String> headerMap = new HashMap<>(2);
        addCommonHeaders(headerMap);
        String path = CommonUtils.getTransFormUrl(apiUrl + "doc/uploadHomework");
        requestManager.newPostCall(path, bjRequestBody, headerMap).executeAsync(file, callback);
    }

    /**
     * Uploads a file into the cloud file area under the multipart field "attachment".
     */
    public void uploadCloudFile(String token, String roomId, LPUploadingDocumentModel cloudFile,
                                BJProgressCallback callback) {
        // A null model or a model without its user returns at once, and the callback is never
        // invoked.
        if (cloudFile == null || cloudFile.getSelf() == null) {
            return;
        }
        File file = new File(cloudFile.getFilePath());
        Map<String, String> params = new HashMap<>(4);
        params.put("token", token);
        params.put("room_id", roomId);
        params.put("user_number", cloudFile.getSelf().getNumber());
        // Unlike uploadPptFile, this always sends ppt_animation, as "1" or "0".
        params.put("ppt_animation", cloudFile.isAnimPPT() ? "1" : "0");
        BJRequestBody bjRequestBody = BJRequestBody.createWithMultiForm(params,
                "attachment", file, BJRequestBody.MEDIA_TYPE_STREAM);
        Map<String, String> headerMap = new HashMap<>(2);
        addCommonHeaders(headerMap);
        String path = CommonUtils.getTransFormUrl(apiUrl + "doc/uploadCloudFile");
        requestManager.newPostCall(path, bjRequestBody, headerMap).executeAsync(file, callback);
    }

    /**
     * Requests one page of cloud files, public ones included, using the page number and page size
     * from the request model.
     */
    public void getCloudFileList(LPReqCloudFileAllModel reqCloudFileAllModel, Object tag, BJNetCallback callback) {
        // Without a callback there is nobody to receive the result, so no request is sent.
        if (callback == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", reqCloudFileAllModel.getRoomToken());
        params.put("room_id", reqCloudFileAllModel.getRoomId());
        params.put("user_number", reqCloudFileAllModel.getUserNumber());
        params.put("page", String.valueOf(reqCloudFileAllModel.getNowPage()));
        params.put("page_size", String.valueOf(reqCloudFileAllModel.getPageSize()));
        params.put("need_public_file", "1");
        // A non-empty search key replaces folder browsing. The request then carries "query" and
        // drops parent_finder_id, so searches are not limited to a folder.
        if (TextUtils.isEmpty(reqCloudFileAllModel.getSearchKey())) {
            params.put("parent_finder_id", reqCloudFileAllModel.getParentFinderId());
        } else {
            params.put("query", reqCloudFileAllModel.getSearchKey());
        }
        BJRequestBody bjRequestBody = BJRequestBody.createWithFormEncode(params);
        Map<String, String> headerMap = new HashMap<>(2);
        addCommonHeaders(headerMap);
        String path = CommonUtils.getTransFormUrl(apiUrl + "doc/cloudFileListV2");
        requestManager.newPostCall(path, bjRequestBody, headerMap).executeAsync(tag, callback);
    }

    /**
     * Deletes one cloud file by id. Like getCloudFileList, it sends nothing when the callback is
     * null.
     */
    public void deleteCloudFile(LPReqCloudDeleteModel cloudDeleteModel, Object tag, BJNetCallback callback) {
        if (callback == null) {
            return;
        }
        Map<String, String> params = new HashMap<>(4);
        params.put("token", cloudDeleteModel.getToken());
        params.put("room_id", cloudDeleteModel.getRoomId());
        params.put("user_number", cloudDeleteModel.getUserNumber());
        params.put("fid", cloudDeleteModel.getFileId());
        BJRequestBody bjRequestBody = BJRequestBody.createWithFormEncode(params);
        Map<String, String> headerMap = new HashMap<>(2);
        addCommonHeaders(headerMap);
        String path = CommonUtils.getTransFormUrl(apiUrl + "doc/deleteCloudFile");
        requestManager.newPostCall(path, bjRequestBody, headerMap).executeAsync(tag, callback);
    }

    /**
     * Deletes a homework entry, identifying the acting user by number, name and numeric role taken
     * from the model.
     */
    public void deleteHomework(String roomId, String token, String homeworkId,
                               LPUploadHomeworkUserModel uploadHomeworkUserModel, Object tag, BJNetCallback callback) {
        Map<String, String> params = new HashMap<>(5);
        params.put("token", token);
        params.put("room_id", roomId);
        params.put("homework_id", homeworkId);
        params.put("user_number", uploadHomeworkUserModel.getUserNumber());
        params.put("user_name", uploadHomeworkUserModel.getUserName());
        params.put("user_role", String.valueOf(uploadHomeworkUserModel.getUserType().getType()));
        BJRequestBody bjRequestBody = BJRequestBody.createWithFormEncode(params);
        Map<String, String> headerMap = new HashMap<>(2);
        addCommonHeaders(headerMap);
        String path = CommonUtils.getTransFormUrl(apiUrl + "doc/deleteHomework");
        requestManager.newPostCall(path, bjRequestBody, headerMap).executeAsync(tag, callback);
    }

    /**
     * The caller builds the whole form, so this method only adds headers and the endpoint.
     */
    public void downloadHomework(Map<String, String> params, Object tag, BJNetCallback callback) {
        BJRequestBody bjRequestBody = BJRequestBody.createWithFormEncode(params);
        Map<String, String> headerMap = new HashMap<>(2);
        addCommonHeaders(headerMap);
        String path = CommonUtils.getTransFormUrl(apiUrl + "doc/downloadHomework");
        requestManager.newPostCall(path, bjRequestBody, headerMap).executeAsync(tag, callback);
    }

    /**
     * Cancels calls registered under the given tag. Calls tagged with this instance, such as
     * reportSdkInfo and saveDeviceInfo, are cancelled by passing this.
     */
    public void cancelRequests(Object tag) {
        if (requestManager != null) {
            requestManager.cancelCalls(tag);
        }
    }

    /**
     * Asks the server to refresh the room's document list, reporting through the callback.
     */
    public void refreshDocList(String roomId, Object tag, BJNetCallback callback) {
        Map<String, String> params = new HashMap<>(1);
        params.put("room_id", roomId);
        BJRequestBody bjRequestBody = BJRequestBody.createWithFormEncode(params);
        Map<String, String> headerMap = new HashMap<>(2);
        addCommonHeaders(headerMap);
        String path = CommonUtils.getTransFormUrl(apiUrl + "doc/refreshDocList");
        requestManager.newPostCall(path, bjRequestBody, headerMap).executeAsync(tag, callback);
    }

    /**
     * Posts a screenshot as a JSON body with token authorization and emits the parsed result. This
     * endpoint reports success as errNo 201 instead of 0.
     */
    public Observable<LPUploadScreenshotResult> uploadScreenshot(String path, String token,
                                                          String courseId, String userId, String userName, String userNumber, int userRole,
                                                          int screenshotType, int sceneType, String snapString) {
        // The Authorization header has the form "Token " followed by the token, and the common
        // headers are added beside it.
        Map<String, String> headerMap = new HashMap<>(1);
        headerMap.put("Authorization", "Token " + token);
        addCommonHeaders(headerMap);
        // An empty path yields an Observable that completes without emitting, so subscribers get
        // neither a result nor an error.
        if (TextUtils.isEmpty(path)) {
            return Observable.empty();
        }
        JsonObject params = new JsonObject();
        params.addProperty("courseId", courseId);
        params.addProperty("userId", userId);
        params.addProperty("userName", userName);
        params.addProperty("userNumber", userNumber);
        params.addProperty("userType", userRole);
        params.addProperty("position", String.valueOf(screenshotType));
        params.addProperty("type", String.valueOf(sceneType));
        // snapString is expected to be base64 image data. It is wrapped as a PNG data URL inside
        // the JSON field "blob".
        params.addProperty("blob", "data:image/png;base64," + snapString);
        RequestBody requestBody = RequestBody.create(BJRequestBody.MEDIA_TYPE_JSON, params.toString());
        BJRequestBody bjRequestBody = new BJRequestBody(requestBody);
        LPLogger.d("requestUploadScreenshot", "requestUploadScreenshot: " + path);
        // The filter either passes the item or throws. A null result becomes a
        // NullPointerException and any errNo other than 201 becomes an LPException carrying the
        // server message.
        return requestManager.rxPost(path, bjRequestBody, headerMap, LPUploadScreenshotResult.class).filter(result -> {
            RuntimeException runtimeException = null;
            if (result == null) {
                runtimeException = new NullPointerException("response is null.");
            } else if (result.errNo != 201) {
                runtimeException = new LPException(result.errNo, result.message);
            }
            if (runtimeException != null) {
                throw runtimeException;
            }
            return true;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Filter predicate for createRedPackage. It returns true or throws the exception built by
     * checkResult, so no item is silently dropped.
     */
    private boolean verifyRedPackageCreate(LPShortResult shortResult) throws Exception {
        RuntimeException runtimeException = checkResult(shortResult);
        if (runtimeException != null) {
            throw runtimeException;
        }
        return true;
    }

    /**
     * Records a red-package grab for a user and emits the checked result. The user object is sent
     * as JSON text in the "user" form field.
     */
    public Observable<LPShortResult> addRedPackageRecord(long roomId, String token, int packageId, JsonObject user) {
        String url = baseUrl + "web/red_package/addPackageRecord";
        Map<String, String> headerMap = new HashMap<>(1);
        addCommonHeaders(headerMap);
        Map<String, String> params = new HashMap<>(4);
        params.put("room_id", String.valueOf(roomId));
        params.put("token", token);
        params.put("red_package_id", String.valueOf(packageId));
        params.put("user", user.toString());
        return requestManager.rxPost(url, BJRequestBody.createWithFormEncode(params), headerMap, LPShortResult.class)
            .filter(this::verifyRedPackageRecord)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Filter predicate for addRedPackageRecord with the same throw-or-pass rule as checkResult.
     */
    private boolean verifyRedPackageRecord(LPShortResult shortResult) throws Exception {
        RuntimeException runtimeException = checkResult(shortResult);
        if (runtimeException != null) {
            throw runtimeException;
        }
        return true;
    }

    /**
     * Filter predicate for getRedPackageRankList. It throws checkResult's exception or returns
     * true.
     */
    private boolean verifyRedPackageRank(LPShortResult shortResult) throws Exception {
        RuntimeException runtimeException = checkResult(shortResult);
        if (runtimeException != null) {
            throw runtimeException;
        }
        return true;
    }

    /**
     * Filter predicate for exportStudentScore. It throws checkResult's exception or returns true.
     */
    private boolean verifyScoreExport(LPShortResult shortResult) throws Exception {
        RuntimeException runtimeException = checkResult(shortResult);
        if (runtimeException != null) {
            throw runtimeException;
        }
        return true;
    }

    /**
     * Filter predicate used by postChecked, and so by most Observable methods here. Because it
     * never returns false, every error becomes onError instead of an empty stream.
     */
    private boolean verifyResult(LPShortResult shortResult) throws Exception {
        RuntimeException runtimeException = checkResult(shortResult);
        if (runtimeException != null) {
            throw runtimeException;
        }
        return true;
    }

    /**
     * Filter predicate for saveAwardContact. It throws checkResult's exception or returns true.
     */
    private boolean verifyAwardContact(LPShortResult shortResult) throws Exception {
        RuntimeException runtimeException = checkResult(shortResult);
        if (runtimeException != null) {
            throw runtimeException;
        }
        return true;
    }

    /**
     * Writes the three headers that every request built in this class carries, except
     * uploadLogFiles. Existing entries with the same names are overwritten, so uploadScreenshot's
     * extra Authorization header survives.
     */
    public final void addCommonHeaders(Map<String, String> headers) {
        headers.put("version", version);
        // A fixed numeric code, sent as text.
        headers.put("VERSION-CODE", String.valueOf(20221130));
        // The User-Agent is the platform's http.agent property, a "|" separator, and the SDK
        // version. If the property is unset, Java string concatenation writes "null" in its place.
        String userAgent = System.getProperty("http.agent") + "|" + LPSdkVersionUtils.getSdkVersion();
        headers.put("User-Agent", userAgent);
    }

    /**
     * Standard path for checked POST requests. It adds the common headers, decodes the body as
     * LPShortResult, rejects failures through verifyResult, subscribes on the IO scheduler, and
     * delivers on the Android main thread. Operators that callers chain after it therefore run on
     * the main thread.
     */
    public final Observable<LPShortResult> postChecked(String url, BJRequestBody params) {
        Map<String, String> headerMap = new HashMap<>(2);
        addCommonHeaders(headerMap);
        return requestManager.rxPost(url, params, headerMap, LPShortResult.class)
            .filter(this::verifyResult)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns the exception to throw instead of throwing it, so each verify method can share the
     * rule. A null result gives a NullPointerException, a non-zero errNo gives an LPException with
     * that code and message, and errNo 0 gives null.
     */
    public final RuntimeException checkResult(LPShortResult result) {
        if (result == null) {
            return new NullPointerException("response is null.");
        } else if (result.errNo != 0) {
            return new LPException(result.errNo, result.message);
        } else {
            return null;
        }
    }

    /**
     * Creates a red package with the given count, amount and duration. All numbers are sent as
     * decimal text, for example num 10 as "10", and the user is sent as JSON text.
     */
    public Observable<LPShortResult> createRedPackage(long roomId, int num, int amount, String partnerId, int timeLength, String token, JsonObject user) {
        String url = baseUrl + "web/red_package/create";
        Map<String, String> headerMap = new HashMap<>(1);
        addCommonHeaders(headerMap);
        Map<String, String> params = new HashMap<>(7);
        params.put("room_id", String.valueOf(roomId));
        params.put("count", String.valueOf(num));
        params.put("amount", String.valueOf(amount));
        params.put("partner_id", partnerId);
        params.put("time_length", String.valueOf(timeLength));
        params.put("token", token);
        params.put("user", user.toString());
        return requestManager.rxPost(url, BJRequestBody.createWithFormEncode(params), headerMap, LPShortResult.class)
            .filter(this::verifyRedPackageCreate)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Fetches a red package's rank list. String.valueOf on a null partnerId sends the literal text
     * "null".
     */
    public Observable<LPShortResult> getRedPackageRankList(long roomId, String token, int packageId, String partnerId) {
        String url = baseUrl + "web/red_package/getPackageRankList";
        Map<String, String> headerMap = new HashMap<>(1);
        addCommonHeaders(headerMap);
        Map<String, String> params = new HashMap<>(4);
        params.put("room_id", String.valueOf(roomId));
        params.put("token", token);
        params.put("red_package_id", String.valueOf(packageId));
        params.put("partner_id", String.valueOf(partnerId));
        return requestManager.rxPost(url, BJRequestBody.createWithFormEncode(params), headerMap, LPShortResult.class)
            .filter(this::verifyRedPackageRank)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Requests an export of a student's score, checked like the other red-package calls.
     */
    public Observable<LPShortResult> exportStudentScore(long roomId, String token, String userNumber, String partnerId) {
        String url = baseUrl + "web/red_package/exportStudentScore";
        Map<String, String> headerMap = new HashMap<>(1);
        addCommonHeaders(headerMap);
        Map<String, String> params = new HashMap<>(4);
        params.put("room_id", String.valueOf(roomId));
        params.put("token", token);
        params.put("user_number", userNumber);
        params.put("partner_id", String.valueOf(partnerId));
        return requestManager.rxPost(url, BJRequestBody.createWithFormEncode(params), headerMap, LPShortResult.class)
            .filter(this::verifyScoreExport)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Posts to a caller-supplied quiz URL and emits the quizModelList field of the parsed list
     * model.
     */
    public Observable<List<LPQuizModel>> getQuizList(String quizUrl, String userNumber, long roomId, String token) {
        HashMap<String, String> params = new HashMap<>(3);
        params.put("user_number", userNumber);
        params.put("room_id", String.valueOf(roomId));
        params.put("token", token);
        return postChecked(quizUrl, BJRequestBody.createWithFormEncode(params))
            .map(result -> LPJsonUtils.parseJsonObject((JsonObject) result.data, LPQuizListModel.class).quizModelList);
    }

    /**
     * Submits a quiz serialized to JSON in the "quiz" field and emits the quiz_id from the
     * response.
     */
    public Observable<String> submitQuiz(String quizUrl, String userNumber, long roomId, String token, LPQuizModel model) {
        HashMap<String, String> params = new HashMap<>(4);
        params.put("user_number", userNumber);
        params.put("room_id", String.valueOf(roomId));
        params.put("token", token);
        params.put("quiz", LPJsonUtils.toString(model));
        return postChecked(quizUrl, BJRequestBody.createWithFormEncode(params))
            .filter(result -> result.errNo == 0)
            .map(result -> {
                JsonObject object = (JsonObject) result.data;
                return object.get("quiz_id").getAsString();
            })
            .onErrorReturnItem("");
    }

    /**
     * Responses that reach map have already passed postChecked with errNo 0. Server rejections
     * arrive as onError rather than as false.
     */
    public Observable<Boolean> confirmQuiz(String quizUrl, String userNumber, long quizId, long roomId, String token) {
        HashMap<String, String> params = new HashMap<>(4);
        params.put("user_number", userNumber);
        params.put("quiz_id", String.valueOf(quizId));
        params.put("room_id", String.valueOf(roomId));
        params.put("token", token);
        return postChecked(quizUrl, BJRequestBody.createWithFormEncode(params))
            .map(result -> {
                return result.errNo == 0;
            });
    }

    /**
     * Uploads a file under "attachment" to a caller-supplied URL through postRequest. Success here
     * is the HTTP status reported by isSuccessful, not the body's errNo.
     */
    public Observable<Boolean> uploadAttachment(String url, String fileString, String userNumber, long roomId, String token) {
        File file = new File(fileString);
        HashMap<String, String> params = new HashMap<>(3);
        params.put("user_number", userNumber);
        params.put("room_id", String.valueOf(roomId));
        params.put("token", token);
        BJRequestBody bjRequestBody = BJRequestBody.createWithMultiForm(params, "attachment",
                file, MediaType.parse("multipart/form-data"));
        return postRequest(url, bjRequestBody)
                .map(bjResponse -> {
                    return bjResponse.isSuccessful();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same request as getExamQuiz, but emits only the downloadUrl field of the parsed URL model.
     */
    public Observable<String> getQuizDownloadUrl(String quizUrl, String userNumber, long quizId, LPConstants.LPExamQuizType quizType, long roomId, String token) {
        HashMap<String, String> params = new HashMap<>(5);
        params.put("user_number", userNumber);
        params.put("quiz_id", String.valueOf(quizId));
        params.put("type", String.valueOf(quizType.getType()));
        params.put("room_id", String.valueOf(roomId));
        params.put("token", token);
        return postChecked(quizUrl, BJRequestBody.createWithFormEncode(params))
                .map(result -> LPJsonUtils.parseJsonObject((JsonObject) result.data, LPQuizUrlModel.class).downloadUrl);
    }

    /**
     * Stores 1 for on and DUAL_TEACHER_OFF for off. The value is used by the next enterRoom or
     * quickEnterRoom call.
     */
    public void setDualTeacher(boolean isDualTeacherOn) {
        this.dualTeacher = isDualTeacherOn ? 1 : DUAL_TEACHER_OFF;
    }

    /**
     * Filter predicate for getRoomEnterUrl. It throws checkResult's exception or returns true.
     */
    private boolean verifyRoomEnterUrl(LPShortResult result) throws Exception {
        RuntimeException runtimeException = checkResult(result);
        if (runtimeException != null) {
            throw runtimeException;
        }
        return true;
    }

    /**
     * Saves a winner's contact name and mobile number for an award that began at the given Unix
     * time, which is sent as decimal text.
     */
    public Observable<LPShortResult> saveAwardContact(long roomId, String token, String userNumber, String phone,
                                               String name, long beginUnix) {
        String url = this.baseUrl + "web/award/saveAwardContact";
        Map<String, String> headerMap = new HashMap<>();
        addCommonHeaders(headerMap);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("room_id", String.valueOf(roomId));
        paramsMap.put("token", token);
        paramsMap.put("user_number", userNumber);
        paramsMap.put("begin_time", String.valueOf(beginUnix));
        paramsMap.put("name", name);
        paramsMap.put("mobile", phone);
        return requestManager.rxPost(url, BJRequestBody.createWithFormEncode(paramsMap), headerMap, LPShortResult.class)
                .filter(this::verifyAwardContact)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Lists room goods, with optional paging read from the varargs. The first value is the page
     * and the second the page size; any further values are ignored. getGoodsList(id, 2, 20) sends
     * page "2" and page_size "20", and getGoodsList(id) sends neither.
     */
    public Observable<LPResSellProductModel> getGoodsList(String roomId, int... params) {
        Map<String, String> bodyMap = new HashMap<>();
        bodyMap.put("room_id", String.valueOf(roomId));
        if (params.length > 0) {
            bodyMap.put("page", String.valueOf(params[0]));
        }
        if (params.length > 1) {
            bodyMap.put("page_size", String.valueOf(params[1]));
        }
        BJRequestBody bjRequestBody = BJRequestBody.createWithFormEncode(bodyMap);
        return postChecked(apiUrl + "room/getRoomGoodsList", bjRequestBody)
                .map(result -> LPJsonUtils.parseJsonObject((JsonObject) result.data, LPResSellProductModel.class));
    }

    /**
     * Fetches one product by id and parses the data object into LPLiveProductModel.
     */
    public Observable<LPLiveProductModel> getGoodInfo(String token, String partnerId, String roomId, String productId) {
        Map<String, String> bodyMap = new HashMap<>();
        bodyMap.put("token", token);
        bodyMap.put("partner_id", partnerId);
        bodyMap.put("room_id", roomId);
        bodyMap.put("good_id", productId);
        BJRequestBody bjRequestBody = BJRequestBody.createWithFormEncode(bodyMap);
        return postChecked(apiUrl + "room/getRoomGoodInfo", bjRequestBody)
                .map(result -> LPJsonUtils.parseJsonObject((JsonObject) result.data, LPLiveProductModel.class));
    }

    /**
     * Asks the server for a room entry URL for another user number, media type and role. It emits
     * the enter_url string, or "" when data is not an object or lacks that member.
     */
    public Observable<String> getRoomEnterUrl(long roomId, String token, String userNumber, int mediaType, int userRole) {
        String url = this.baseUrl + "web/room/getRoomEnterUrl";
        Map<String, String> headerMap = new HashMap<>();
        addCommonHeaders(headerMap);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("room_id", String.valueOf(roomId));
        paramsMap.put("token", token);
        paramsMap.put("replace_user_number", userNumber);
        paramsMap.put("replace_media_type", String.valueOf(mediaType));
        paramsMap.put("replace_user_role", String.valueOf(userRole));
        // The avatar is always sent empty and enter_type is fixed at "1".
        paramsMap.put("user_avatar", "");
        paramsMap.put("enter_type", "1");
        // The custom domain prefix, suffix and API prefix come from LiveSDK's static settings at
        // call time.
        paramsMap.put("private_domain_prefix", LiveSDK.customEnvironmentPrefix);
        paramsMap.put("private_domain_suffix", LiveSDK.customEnvironmentSuffix);
        paramsMap.put("api_domain_prefix", LiveSDK.customAPIPrefix);
        return requestManager.rxPost(url, BJRequestBody.createWithFormEncode(paramsMap), headerMap, LPShortResult.class)
                .filter(this::verifyRoomEnterUrl)
                .map(result -> {
                    String enterUrl = "";
                    if (result.data instanceof JsonObject) {
                        JsonObject dataJsonObject = (JsonObject) result.data;
                        if (dataJsonObject.has("enter_url")) {
                            enterUrl = dataJsonObject.get("enter_url").getAsString();
                        }
                    }
                    return enterUrl;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits the "tip" object inside data as a note model. A data value without "tip" passes null
     * to parseJsonObject.
     */
    public Observable<LPStudyRoomNote> getSelfStudyTip(long roomId, String token) {
        String url = baseUrl + "appapi/room/getSelfStudyTip";
        Map<String, String> params = new HashMap<>();
        params.put("room_id", String.valueOf(roomId));
        params.put("token", token);
        return postChecked(url, BJRequestBody.createWithFormEncode(params)).map(result -> {
            JsonObject jsonObject = (JsonObject) result.data;
            JsonObject tipJsonObject = jsonObject.getAsJsonObject("tip");
            return LPJsonUtils.parseJsonObject(tipJsonObject, LPStudyRoomNote.class);
        });
    }

    /**
     * The server returns entry info for both roles. isAdmin picks the "admin" sub-object,
     * otherwise "teacher" is used, and a missing member makes get return null and the cast chain
     * throw.
     */
    public Observable<LPStudyReEnterInfo> getEntranceInfo(long roomId, boolean isAdmin) {
        String url = baseUrl + "appapi/room/getEntranceInfo";
        Map<String, String> params = new HashMap<>();
        params.put("room_id", String.valueOf(roomId));
        return postChecked(url, BJRequestBody.createWithFormEncode(params)).map(result -> {
            JsonObject jsonObject = (JsonObject) result.data;
            JsonObject infoJsonObject;
            if (isAdmin) {
                infoJsonObject = jsonObject.get("admin").getAsJsonObject();
            } else {
                infoJsonObject = jsonObject.get("teacher").getAsJsonObject();
            }
            return LPJsonUtils.parseJsonObject(infoJsonObject, LPStudyReEnterInfo.class);
        });
    }

    /**
     * Reports SDK, app, device and network details as query parameters on a GET to the given URL.
     * The call is tagged with this instance, and both callbacks are empty, so the outcome is
     * ignored.
     */
    public void reportSdkInfo(String url, LPSDKReportModel reportModel) {
        Map<String, String> params = new HashMap<>();
        params.put("sdk_name", reportModel.sdkName);
        params.put("sdk_version", reportModel.sdkVersion);
        params.put("app_id", reportModel.appId);
        params.put("app_name", reportModel.appName);
        params.put("app_version", reportModel.appVersion);
        params.put("app_build_version", reportModel.appBuildVersion);
        params.put("app_platform", String.valueOf(reportModel.appPlatForm));
        params.put("partner_id", reportModel.partnerId);
        params.put("room_id", reportModel.roomId);
        params.put("room_type", String.valueOf(reportModel.roomType));
        params.put("user_id", reportModel.userId);
        params.put("user_number", reportModel.userNumber);
        params.put("user_role", String.valueOf(reportModel.userRole));
        params.put("user_group", String.valueOf(reportModel.userGroup));
        params.put("network_type", reportModel.networkType);
        params.put("carrier_name", reportModel.carrierName);
        params.put("system_name", reportModel.systemName);
        params.put("system_version", reportModel.systemVersion);
        params.put("device_supplier", reportModel.deviceSupplier);
        params.put("device_model", reportModel.deviceModel);
        params.put("device_id", reportModel.deviceId);
        params.put("screen_resolution", reportModel.screenResolution);
        params.put("screen_size", reportModel.screenSize);
        params.put("ext_info", reportModel.extInfo);
        // Each model field becomes one query parameter, in HashMap iteration order.
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        requestManager.newGetCall(uriBuilder.toString()).executeAsync(this, new BJNetCallback() {
            @Override
            public void onFailure(HttpException e) {

            }

            @Override
            public void onResponse(BJResponse bjResponse) {

            }
        });
    }

    /**
     * Stores a student's question with optional picture references and file attachments, and emits
     * true once postChecked accepts the response.
     */
    public Observable<Boolean> storeQuestion(String roomId, String token, String userName, String userNumber,
                                      List<String> pics, String question, List<String> attachments) {
        String url = baseUrl + "appapi/coach/storeQuestion";
        Map<String, String> params = new HashMap<>();
        params.put("room_id", roomId);
        params.put("token", token);
        params.put("student_number", userNumber);
        params.put("question_content", question);
        params.put("student_name", userName);
        // Picture references are sent as indexed keys, so two pictures become pic[0] and pic[1].
        if (pics != null && !pics.isEmpty()) {
            for (int i = 0; i < pics.size(); i++) {
                params.put("pic[" + i + "]", pics.get(i));
            }
        }
        BJRequestBody bjRequestBody;
        // Attachments switch the body to multipart, with files under attachment[0], attachment[1]
        // and so on. Without attachments the request stays form-encoded.
        if (attachments != null && !attachments.isEmpty()) {
            Map<String, File> fileMap = new ConcurrentHashMap<>();
            Map<String, MediaType> mediaTypeMap = new HashMap<>();
            for (int i = 0; i < attachments.size(); i++) {
                String key = "attachment[" + i + "]";
                fileMap.put(key, new File(attachments.get(i)));
                mediaTypeMap.put(key, MediaType.parse("multipart/form-data"));
            }
            bjRequestBody = BJRequestBody.createWithMultiForm(params, fileMap, mediaTypeMap);
        } else {
            bjRequestBody = BJRequestBody.createWithFormEncode(params);
        }
        return postChecked(url, bjRequestBody).map(result -> {
            return true;
        });
    }

    /**
     * Fetches the student's question-and-answer history and parses it with parseQuestionList.
     */
    public Observable<List<LPStudyRoomQuestionModel>> getQuestionAndAnswerList(String roomId, String token, String userNumber) {
        String url = baseUrl + "appapi/coach/getQuestionAndAnswerList";
        Map<String, String> params = new HashMap<>();
        params.put("room_id", roomId);
        params.put("token", token);
        params.put("student_number", userNumber);
        return postChecked(url, BJRequestBody.createWithFormEncode(params)).map(result -> {
            return this.parseQuestionList(result);
        });
    }

    /**
     * data is serialized to text and parsed as a JSON array of question models using a TypeToken,
     * because the generic List type is erased at runtime.
     */
    private List<LPStudyRoomQuestionModel> parseQuestionList(LPShortResult shortResult) throws Exception {
        Type listType = new TypeToken<List<LPStudyRoomQuestionModel>>() {
        }.getType();
        return LPJsonUtils.gson.fromJson(LPJsonUtils.toString(shortResult.data), listType);
    }

    /**
     * Fetches the quick-reply phrases for a role and emits them as plain strings in server order.
     */
    public Observable<List<String>> getChatQuickReplies(String roomId, int role) {
        String url = baseUrl + "appapi/room/getChatQuickReplyList";
        Map<String, String> params = new HashMap<>();
        params.put("room_id", roomId);
        params.put("role", String.valueOf(role));
        return postChecked(url, BJRequestBody.createWithFormEncode(params)).map(result -> {
            List<String> list = new ArrayList<>();
            JsonObject jsonObject = LPJsonUtils.toJsonObject(result.data);
            JsonArray jsonArray = jsonObject.getAsJsonArray("list");
            for (JsonElement jsonElement : jsonArray) {
                // toString on a JSON string element keeps its quotes, so every double quote is
                // removed. A "hello" element, quotes included, becomes hello.
                list.add(jsonElement.toString().replace("\"", ""));
            }
            return list;
        });
    }

    /**
     * Reports a chat message with the sender's number, name and avatar, the reporter's number, the
     * send time and the joined reasons. It emits true for accepted responses.
     */
    public Observable<Boolean> reportChatMessage(List<String> reportReasonList, String partnerId,
                                          String roomId, IUserModel reporter, IMessageModel msg) {
        String url = baseUrl + "appapi/room/roomChatReport";
        Map<String, String> params = new HashMap<>(16);
        StringBuilder reason = new StringBuilder();
        // Reasons are joined with a full-width comma and no trailing separator, so ["a", "b"]
        // becomes "a，b" and a single reason is sent as it is.
        for (int i = 0; i < reportReasonList.size(); i++) {
            reason.append(reportReasonList.get(i));
            if (i < reportReasonList.size() - 1) {
                reason.append("，");
            }
        }
        params.put("partner_id", partnerId);
        params.put("room_id", roomId);
        params.put("message", msg.getContent());
        params.put("sender", msg.getFrom().getNumber());
        params.put("sender_nickname", msg.getFrom().getName());
        params.put("sender_avatar", msg.getFrom().getAvatar());
        params.put("reporter", reporter.getNumber());
        // The message time is formatted with the shared dateTimeFormat.
        params.put("send_time", dateTimeFormat.format(msg.getTime()));
        // Image messages are sent as type "2"; every other message type is sent as "1".
        params.put("type", msg.getMessageType() == LPConstants.MessageType.Image ? "2" : "1");
        params.put("reason", reason.toString());
        return postChecked(url, BJRequestBody.createWithFormEncode(params)).map(result -> (result.errNo == 0));
    }

    /**
     * 查询服务器任务状态
     */
    public Observable<Integer> getTaskState(String taskNo) {
        // Polls a server task by number through a GET and emits its integer task_status. errNo is
        // not checked, and a missing task_status makes getAsInt throw inside map.
        String url = this.baseUrl + "appapi/task_state_segment/info";
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("task_no", taskNo);
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return requestManager.rxGet(uriBuilder.toString(), LPShortResult.class).map(result -> {
            JsonObject jsonObject = LPJsonUtils.toJsonObject(result.data);
            return jsonObject.get("task_status").getAsInt();
        });
    }

    /**
     * 上传日志文件
     *
     * @param tag          tag
     * @param filePathList 日志文件列表
     * @param callback     上传回调
     */
    public void uploadLogFiles(Object tag, List<String> filePathList, BJProgressCallback callback) {
        // A null or empty list returns without sending anything, and the callback is never called.
        if (filePathList == null || filePathList.size() <= 0) return;
        Map<String, String> params = new HashMap<>();
        // The same millisecond timestamp is sent as ts and is also part of the MD5 token input, so
        // the two fields always match each other.
        long ts = System.currentTimeMillis();
        params.put("ts", String.valueOf(ts));
        params.put("token", MD5Utils.getMD5("LOG_UPLOAD_SALT_PLACEHOLDER-" + ts));
        params.put("client", "android");
        String path;
        // The deploy type chooses between the production and test upload endpoints.
        if (LiveSDK.getDeployType() == LPConstants.LPDeployType.Product) {
            path = "http://log-upload.example/upload.php";
        } else {
            path = "http://test-log-upload.example/upload.php";
        }
        List<File> fileList = new ArrayList<>();
        List<MediaType> mediaTypeList = new ArrayList<>();
        // fileList and mediaTypeList are filled in step, so each file at index i is paired with an
        // octet-stream type at the same index.
        for (String filePath : filePathList) {
            File file = new File(filePath);
            fileList.add(file);
            mediaTypeList.add(MediaType.parse("application/octet-stream"));
        }
        BJRequestBody bjRequestBody = BJRequestBody.batchUploadFileForm(params, "file", fileList, mediaTypeList);
        // This call gets no common headers, since it uses the newPostCall overload without a
        // header map.
        requestManager.newPostCall(path, bjRequestBody).executeAsync(tag, callback);
    }

    /**
     * Saves device-check results, fire-and-forget, with empty callbacks and this instance as the
     * tag.
     */
    public void saveDeviceInfo(String roomId, String token, String userNumber, String userName, String userRole, Map<String, String> params) {
        String url = baseUrl + "appapi/detection/saveDeviceInfo";
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("room_id", roomId);
        paramsMap.put("token", token);
        paramsMap.put("user_number", userNumber);
        paramsMap.put("user_name", userName);
        paramsMap.put("user_role", userRole);
        // Device fields are nested as data[...] form keys. A key missing from params puts a null
        // value into the form.
        paramsMap.put("data[camera_status]", params.get("camera_status"));
        paramsMap.put("data[mic_status]", params.get("mic_status"));
        paramsMap.put("data[speaker_status]", params.get("speaker_status"));
        paramsMap.put("data[os]", params.get("os"));
        paramsMap.put("data[client]", params.get("client"));
        paramsMap.put("data[ip]", params.get("ip"));
        Map<String, String> headerMap = new HashMap<>();
        addCommonHeaders(headerMap);
        BJRequestBody bjRequestBody = BJRequestBody.createWithFormEncode(paramsMap);
        requestManager.newPostCall(url, bjRequestBody, headerMap).executeAsync(this, new BJNetCallback() {
            @Override
            public void onFailure(HttpException e) {
            }

            @Override
            public void onResponse(BJResponse bjResponse) {
            }
        });
    }

    /**
     * Emits the broadcast room id from the response data. Server errors arrive as onError, and a
     * missing broadcast_room_id makes getAsString throw.
     */
    public Observable<String> getBroadcastRoomId(String roomId, String token) {
        String url = baseUrl + "appapi/room/getRoomBroadcast";
        Map<String, String> params = new HashMap<>();
        params.put("room_id", roomId);
        params.put("token", token);
        return postChecked(url, BJRequestBody.createWithFormEncode(params)).map(result -> {
            if (result.errNo != 0) {
                return "";
            }
            JsonObject jsonObject = LPJsonUtils.toJsonObject(result.data);
            return jsonObject.get("broadcast_room_id").getAsString();
        });
    }

    /**
     * Fetches branch-hall info for the given user and emits the parsed list from data.list.
     */
    public Observable<List<LPBranchHallInfo>> getBranchHallInfo(String roomId, String userName, String userNumber, String userAvatar, String token) {
        String url = baseUrl + "appapi/room/getRoomBranchHallInfo";
        Map<String, String> params = new HashMap<>();
        params.put("room_id", roomId);
        params.put("user_name", userName);
        params.put("user_number", userNumber);
        params.put("user_avatar", userAvatar);
        params.put("token", token);
        return postChecked(url, BJRequestBody.createWithFormEncode(params)).filter(result -> result.errNo == 0).map(result -> {
            return parseBranchHallList(result);
        });
    }

    /**
     * Reads data.list as a JsonArray and converts it to a typed list through a TypeToken. A
     * missing "list" member makes get return null and getAsJsonArray throw.
     */
    private List<LPBranchHallInfo> parseBranchHallList(LPShortResult shortResult) throws Exception {
        JsonObject dataJsonObject = LPJsonUtils.toJsonObject(shortResult.data);
        JsonArray listJsonArray = dataJsonObject.get("list").getAsJsonArray();
        Type listType = new TypeToken<List<LPBranchHallInfo>>() {
        }.getType();
        return LPJsonUtils.gson.fromJson(listJsonArray, listType);
    }

    /**
     * Fetches graphic-live entries through a GET and parses data into LPGraphicLiveDataModel.
     * errNo is not checked here.
     */
    public Observable<LPGraphicLiveDataModel> getGraphicLiveList(String roomId, String token, int page) {
        String url = baseUrl + "appapi/room/getGraphicLiveList";
        Map<String, String> params = new HashMap<>();
        params.put("room_id", roomId);
        params.put("token", token);
        // Zero or a negative page leaves "page" out, so the server applies its own default.
        if (page > 0) {
            params.put("page", String.valueOf(page));
        }
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return requestManager.rxGet(uriBuilder.toString(), LPShortResult.class).map(shortResult -> {
            JsonObject dataJsonObject = LPJsonUtils.toJsonObject(shortResult.data);
            return LPJsonUtils.gson.fromJson(dataJsonObject, LPGraphicLiveDataModel.class);
        });
    }
}
