/*
 * Serves a paged, searchable list of cloud files for organization users, and tracks the folder
 * path as a stack of directory records. Root, enter folder, go back, search, refresh and next page
 * each build a ReqDirData and call loadCloudFiles, which sends the page request and, on an
 * accepted reply, runs a stack-update callback before publishing the new list. checkDirRecord
 * compares a request's directory with the top of the stack both before sending and after the
 * reply, so replies to stale fresh navigations are dropped. Adding a file to the room fetches its
 * page images and sends a document-add through the room server, while a delete goes through the
 * web server and reports errors to the room error listener.
 */
package com.baijiayun.livecore.viewmodels.impl;

import android.text.TextUtils;

import com.baijiahulian.common.networkv2.BJNetCallback;
import com.baijiahulian.common.networkv2.BJProgressCallback;
import com.baijiahulian.common.networkv2.BJResponse;
import com.baijiahulian.common.networkv2.HttpException;
import com.baijiayun.livecore.R;
import com.baijiayun.livecore.alilog.AliYunLogHelper;
import com.baijiayun.livecore.context.LPConstants;
import com.baijiayun.livecore.context.LPError;
import com.baijiayun.livecore.context.LPSDKContext;
import com.baijiayun.livecore.models.LPDocumentImageModel;
import com.baijiayun.livecore.models.LPDocumentModel;
import com.baijiayun.livecore.models.LPShortResult;
import com.baijiayun.livecore.models.LPUploadingDocumentModel;
import com.baijiayun.livecore.models.file.cloudfile.LPCloudFileModel;
import com.baijiayun.livecore.models.file.cloudfile.LPReqCloudDeleteModel;
import com.baijiayun.livecore.models.file.cloudfile.LPReqCloudFileAllModel;
import com.baijiayun.livecore.models.file.cloudfile.LPResCloudFileAllModel;
import com.baijiayun.livecore.utils.LPJsonUtils;
import com.baijiayun.livecore.utils.LPKVOSubject;
import com.baijiayun.livecore.utils.LPRxUtils;
import com.baijiayun.livecore.viewmodels.CloudFileVM;
import com.google.gson.JsonObject;

import io.reactivex.disposables.Disposable;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

public class LPCloudFileViewModel extends LPBaseViewModel implements CloudFileVM {

    public static final String TAG = "LPCloudFileViewModel";
    /**
     * Subscription of the latest document-image fetch from requestAddCloudFile; it is replaced on
     * each new add, disposed after handling, and disposed in destroy.
     */
    public Disposable refreshDisposable;

    /**
     * 1-based number of the last page requested; a load-more bumps it before the request is sent,
     * and every other load resets it to 1.
     */
    public int currentPage = 1;
    /**
     * Used for every request; initPageSize changes it for later requests.
     */
    public int pageSize = 20;
    public final LPKVOSubject<List<LPCloudFileModel>> cloudFileList = new LPKVOSubject<>(new ArrayList<>());
    /**
     * Non-empty while the list shows search results; onRefresh then repeats the search instead of
     * reloading a folder.
     */
    public String searchKeyword;
    /**
     * Recomputed after each accepted reply; loadNextPage refuses while it is false.
     */
    public boolean hasMore = true;
    //  模拟文件路径栈，管理复杂的文件路径
    public final LPKVOSubject<List<LPCloudFileModel>> dirRecordList = new LPKVOSubject<>(new ArrayList<>());

    public LPCloudFileViewModel(LPSDKContext sdkContext) {
        super(sdkContext);
        initialize();
    }

    public final void initialize() {

    }

    /**
     * Clears the base container, then disposes the add request, which is held outside that
     * container.
     */
    @Override
    public void destroy() {
        super.destroy();
        LPRxUtils.dispose(refreshDisposable);
    }

    public boolean isAssistant() {
        return getLPSDKContext().getCurrentUser().getType() == LPConstants.LPUserType.Assistant;
    }


    /**
     * Users who are not organization users get nothing; otherwise the upload goes to the web
     * server with the room token and id, and progress is reported through the callback.
     */
    @Override
    public void uploadCloudFileWithProgress(LPUploadingDocumentModel uploadingDocumentModel, BJProgressCallback progressCallback) {
        if (!getLPSDKContext().getEnterRoomConfig().userData.isOrganizationUser) {
            return;
        }

        getLPSDKContext().getWebServer().uploadCloudFile(getLPSDKContext().getRoomToken(), String.valueOf(getLPSDKContext().getRoomInfo().roomId), uploadingDocumentModel, progressCallback);

    }

    /**
     * A null directory means root, and on success it empties the record stack.
     */
    @Override
    public void requestCloudFileAll() {
        requestCloudFileInDir(null);
    }

    public interface IOnChangeDirResponseListener {
        void onDirChanged();
    }

    /**
     * @param data                        请求哪个目录下的文件、是否翻页及搜索关键词
     * @param iOnChangeDirSuccessListener 请求成功且结果未过期时回调
     */
    public final void loadCloudFiles(ReqDirData data, IOnChangeDirResponseListener iOnChangeDirSuccessListener) {
        // Users who are not organization users get no request and no callback.
        if (!getLPSDKContext().getEnterRoomConfig().userData.isOrganizationUser) {
            return;
        }
        // A fresh navigation, one that neither keeps history nor loads more, to a directory that
        // is not a child of the current top is dropped before sending; searches pass because their
        // dirModel is null.
        if (checkDirRecord(data.dirModel) && data.isFreshRequest()) return;

        LPReqCloudFileAllModel reqModel = new LPReqCloudFileAllModel(getLPSDKContext().getRoomToken(), String.valueOf(getLPSDKContext().getRoomInfo().roomId), getLPSDKContext().getCurrentUser().getUser().getNumber());
        reqModel.setParentFinderId(data.dirModel == null ? "" : data.dirModel.getFinderId());
        reqModel.setSearchKey(data.searchKey);
        // Example: on page 2 a load-more asks for page 3 and any other load asks for page 1; the
        // counter moves before the request, whatever its outcome.
        if (data.loadMore) {
            currentPage++;
        } else {
            currentPage = 1;
        }
        reqModel.setNowPage(currentPage);
        reqModel.setPageSize(pageSize);

        getLPSDKContext().getWebServer().getCloudFileList(reqModel, this, new BJNetCallback() {
            @Override
            public void onFailure(HttpException e) {
                addErrorLog("requestCloudFileAll onFailure, msg = " + e.getMessage());
            }

            @Override
            public void onResponse(BJResponse response) {
                try {
                    ResponseBody body = response.getResponse().body();
                    if (body == null) {
                        addErrorLog("requestCloudFileAll response body = null !!");
                        return;
                    }

                    LPShortResult result = LPJsonUtils.parseString(body.string(), LPShortResult.class);
                    // A non-zero errNo ends the reply quietly: no log, no callback, and the list
                    // is unchanged.
                    if (result.errNo != 0) {
                        return;
                    }
                    LPResCloudFileAllModel resModel = LPJsonUtils.parseJsonObject((JsonObject) result.data, LPResCloudFileAllModel.class);

                    // Checked again because the record stack may have changed while the request
                    // was in flight.
                    if (checkDirRecord(data.dirModel) && data.isFreshRequest()) return;

                    // The stack-update callback runs before the file list is published.
                    if (iOnChangeDirSuccessListener != null) {
                        iOnChangeDirSuccessListener.onDirChanged();
                    }
                    List<LPCloudFileModel> models;
                    if (resModel != null && resModel.getCloudFiles() != null) {
                        models = resModel.getCloudFiles();
                        for (int i = 0; i < models.size(); i++) {
                            LPCloudFileModel lpCloudFileModel = models.get(i);
                            // Child directories take the requested folder's finder id as their
                            // parent id, which checkDirRecord later matches against the top of the
                            // stack; at root no parent id is set here.
                            if (lpCloudFileModel.isDirectory() && data.dirModel != null) {
                                lpCloudFileModel.setParentFinderId(data.dirModel.getFinderId());
                            }
                        }

                        // 处理分页加载
                        if (data.loadMore) {
                            // Appends to the stored list in place, then sets it again so observers
                            // are notified.
                            List<LPCloudFileModel> list = cloudFileList.getParameter();
                            list.addAll(models);
                            cloudFileList.setParameter(list);
                        } else {
                            cloudFileList.setParameter(models);
                        }

                    } else {
                        // A reply without a file list empties the list, even for a load-more.
                        cloudFileList.setParameter(new ArrayList<>());
                    }

                    // Example: total 45 and page size 20: sizes 20 and 40 keep hasMore true, and
                    // the third page reaching 45 sets it false; with no model it is false.
                    hasMore = resModel != null && cloudFileList.getParameter().size() < resModel.getTotal();

                } catch (Exception e) {
                    e.printStackTrace();
                    addErrorLog("requestCloudFileAll exception, msg = " + e.getMessage());
                }
            }
        });
    }

    /**
     * 此方法不做errorlistener抛出
     */
    public final void addErrorLog(String msg) {
        AliYunLogHelper.getInstance().addErrorLog(TAG + " : " + msg);
    }

    /**
     * Reloads page 1 of the current view and keeps the record stack: a search is repeated,
     * otherwise the top of the stack, or root when the stack is empty, is reloaded with no
     * callback.
     */
    @Override
    public void onRefresh() {

        List<LPCloudFileModel> records = new ArrayList<>(dirRecordList.getParameter());

        if (!TextUtils.isEmpty(searchKeyword)) {
            requestSearchFile(searchKeyword, true);
        } else {
            loadCloudFiles(records.size() == 0 ? new ReqDirData(null, true) : new ReqDirData(records.get(records.size() - 1), true), null);
        }
    }

    @Override
    public LPError loadNextPage(String searchKey) {

        if (!hasMore) {
            return new LPError(-63, "cloud file no more");
        }

        List<LPCloudFileModel> records = dirRecordList.getParameter();
        LPCloudFileModel dirModel = records.size() == 0 ? null : records.get(records.size() - 1);
        // Keeping history and loading more skips both staleness checks, and with no callback the
        // stack stays as it is.
        ReqDirData data = new ReqDirData(dirModel, true);

        data.loadMore = true;
        data.searchKey = searchKey;

        loadCloudFiles(data, null);
        return null;
    }

    @Override
    public void requestCloudFileInDir(LPCloudFileModel dirModel) {
        searchKeyword = null;

        loadCloudFiles(new ReqDirData(dirModel, false), () -> pushDirRecord(dirModel));
    }

    @Override
    public void requestSearchFile(String searchKey, boolean remember) {
        searchKeyword = searchKey;

        if (TextUtils.isEmpty(searchKey)) {
            requestCloudFileAll();
        } else {
            loadCloudFiles(new ReqDirData(searchKey), () -> showSearchResult(searchKey));
        }
    }

    /**
     * 请求返回到某个已经记录过的文件目录下
     */
    @Override
    public void requestBackDirRecord(int clickedIndex) {
        searchKeyword = null;
        List<LPCloudFileModel> list = dirRecordList.getParameter();
        // The last record is the folder being shown, so it is excluded; example: with three
        // records only indices 0 and 1 act.
        if (clickedIndex < 0 || clickedIndex >= list.size() - 1)
            return;

        LPCloudFileModel dirModel = list.get(clickedIndex);
        // Keeping history skips the staleness checks; on success the records above the chosen
        // folder are removed.
        loadCloudFiles(new ReqDirData(dirModel, true), () -> popDirRecordsAfter(dirModel));

    }

    /**
     * 判断请求结果是否已过期--防止网络延迟造成数据紊乱
     * fileModel=null时返回false
     * 如果不是目录，返回true
     * 如果是目录，只有既不是根目录也不是当前目录的子目录时返回true
     * A search record on top has no finder id, and a directory from its results counts as its
     * subdirectory.
     *
     * @param fileModel 更新目录的model
     */
    public final synchronized boolean checkDirRecord(LPCloudFileModel fileModel) {
        if (fileModel == null) {
            return false;
        } else if (!fileModel.isDirectory()) {
            return true;
        }

        String parentFinderId = fileModel.getParentFinderId();

        List<LPCloudFileModel> list = new ArrayList<>(dirRecordList.getParameter());

        // Example: with an empty stack, a directory whose parent id is null counts as root; with
        // stack [A], a directory whose parent id equals A's finder id counts as a child of A.
        boolean isRootDir = list.size() == 0 && parentFinderId == null;
        boolean isCurrentSubDir = list.size() > 0 && (list.get(list.size() - 1).getFinderId() == null
                || list.get(list.size() - 1).getFinderId().equals(fileModel.getParentFinderId()));

        return !isRootDir && !isCurrentSubDir;
    }

    /**
     * 从栈内推出dirModel之后的文件记录
     */
    private void popDirRecordsAfter(LPCloudFileModel dirModel) {

        List<LPCloudFileModel> list = new ArrayList<>(dirRecordList.getParameter());
        if (list.size() == 0) return;

        // Example: with stack [A,B,C] and target A, C and B are removed, leaving [A]; target B
        // leaves [A,B]. The bottom record always stays, even with no match.
        int i = list.size() - 1;
        while (i > 0 && !list.get(i).getFinderId().equals(dirModel.getFinderId())) {
            list.remove(i);
            i--;
        }
        dirRecordList.setParameter(list);
    }

    /**
     * 加入新的文件记录进入队列，dirModel为null时清空记录
     */
    private void pushDirRecord(LPCloudFileModel dirModel) {
        // A null directory means root, so the stack is emptied.
        if (dirModel == null) {
            dirRecordList.setParameter(new ArrayList<>());
        } else {
            // Builds a new list before adding, so a new instance is published.
            List<LPCloudFileModel> list = new ArrayList<>(dirRecordList.getParameter());
            list.add(dirModel);
            dirRecordList.setParameter(list);
        }
    }

    /*
     * 将文件记录替换为一条搜索关键词记录
     *
     * @param searchKey 搜索关键词
     */
    private void showSearchResult(String searchKey) {
        List<LPCloudFileModel> searchResultList = new ArrayList<>();
        // The record carries only the label built from the keyword.
        LPCloudFileModel searchRecord = new LPCloudFileModel();
        searchRecord.setSearchKey("搜索\"" + searchKey + "\"");
        searchResultList.add(searchRecord);
        dirRecordList.setParameter(searchResultList);
    }

    @Override
    public LPError requestAddCloudFile(LPCloudFileModel lpCloudFileModel) {
        if (isAssistant()) {
            if (getLPSDKContext().getGlobalVM().getAdminAuth() != null && getLPSDKContext().getGlobalVM().getAdminAuth().documentUpload == false) {
                return LPError.getNewError(-13);
            }
        }

        // Only the latest add request is kept, and an earlier one still pending is cancelled.
        LPRxUtils.dispose(refreshDisposable);

        // An exception thrown while handling the result reaches the error consumer and is only
        // logged.
        refreshDisposable = getLPSDKContext().getWebServer().getDocImages(String.valueOf(getLPSDKContext().getRoomInfo().roomId), getLPSDKContext().getRoomToken(), lpCloudFileModel.getFileId())
                .subscribe(lpShortResult -> handleAddResult(lpCloudFileModel, lpShortResult),
                        throwable -> addErrorLog("requestAddCloudFile exception, msg = " + throwable.getMessage()));

        return null;

    }

    /**
     * The reply's data is keyed by file id, and the first entry of that array supplies size, URL
     * prefix, page count and remarks; id, extension, name, H5 flag and size come from the cloud
     * file, and the document is sent to the room tagged with the current user's name.
     */
    private void handleAddResult(LPCloudFileModel lpCloudFileModel, LPShortResult lpShortResult) throws Exception {
        LPDocumentImageModel lpDocumentImageModel = LPJsonUtils.parseJsonObject(((JsonObject) lpShortResult.data).get(lpCloudFileModel.getFileId()).getAsJsonArray().get(0).getAsJsonObject(), LPDocumentImageModel.class);
        if (lpDocumentImageModel != null) {
            LPDocumentModel docModel = new LPDocumentModel(lpCloudFileModel.getFileId(),
                    "",
                    lpCloudFileModel.getFExt(),
                    lpCloudFileModel.getName(),
                    lpDocumentImageModel.width,
                    lpDocumentImageModel.height,
                    lpDocumentImageModel.urlPrefix,
                    lpDocumentImageModel.pptHtmlUrl,
                    lpDocumentImageModel.totalPages,
                    lpDocumentImageModel.isDoc,
                    lpCloudFileModel.getFileType() == LPConstants.LPFileType.H5,
                    lpDocumentImageModel.remarkInfo,
                    true,
                    lpCloudFileModel.getSize());
            docModel.addUserInfo(getLPSDKContext().getCurrentUser().name, null, null);
            getLPSDKContext().getRoomServer().requestDocAdd(docModel);
        }

        // Releases the finished subscription.
        LPRxUtils.dispose(refreshDisposable);
    }

    @Override
    public List<LPCloudFileModel> getCloudFileList() {
        return cloudFileList.getParameter();
    }

    /**
     * Each emission is copied into a new ArrayList, so subscribers never hold the stored list.
     */
    @Override
    public Flowable<List<LPCloudFileModel>> getObservableOfCloudListChanged() {
        return cloudFileList.newObservableOfParameterChanged().map(ArrayList::new);
    }

    @Override
    public Flowable<List<LPCloudFileModel>> getObservableOfDirRecordChanged() {
        return dirRecordList.newObservableOfParameterChanged().map(ArrayList::new);
    }

    @Override
    public void deleteCloudFile(String fileId) {
        if (!getLPSDKContext().getEnterRoomConfig().userData.isOrganizationUser) {
            return;
        }
        LPReqCloudDeleteModel deleteModel = new LPReqCloudDeleteModel(fileId, getLPSDKContext().getRoomToken(), getLPSDKContext().getCurrentUser().getNumber(), String.valueOf(getLPSDKContext().getRoomInfo().roomId));

        getLPSDKContext().getWebServer().deleteCloudFile(deleteModel, this, new BJNetCallback() {
            @Override
            public void onFailure(HttpException e) {
                addErrorLog("deleteCloudFile onFailure, msg = " + e.getMessage());
                getLPSDKContext().getRoomErrorListener().onError(new LPError(-64, getLPSDKContext().getContext().getString(R.string.bjy_live_cloud_file_delete_failure) + e.getMessage()));
            }

            @Override
            public void onResponse(BJResponse response) {
                try {
                    ResponseBody body = response.getResponse().body();
                    if (body == null) {
                        addErrorLog("deleteCloudFile response body = null !!");
                        getLPSDKContext().getRoomErrorListener().onError(new LPError(-64, getLPSDKContext().getContext().getString(R.string.bjy_live_cloud_file_delete_response_error) + "response body is null"));
                        return;
                    }

                    LPShortResult result = LPJsonUtils.parseString(body.string(), LPShortResult.class);
                    if (result.errNo != 0) {
                        getLPSDKContext().getRoomErrorListener().onError(new LPError(-64, getLPSDKContext().getContext().getString(R.string.bjy_live_cloud_file_delete_response_error) + result.message));
                        return;
                    }
                    // Removes only the first match; the break right after the removal stops the
                    // for-each from going on over a modified list.
                    List<LPCloudFileModel> list = cloudFileList.getParameter();
                    for (LPCloudFileModel temp : list) {
                        if (temp.getFileId().equals(fileId)) {
                            list.remove(temp);
                            cloudFileList.setParameter(list);
                            break;
                        }
                    }
                } catch (Exception e) {
                    addErrorLog("deleteCloudFile exception, msg = " + e.getMessage());
                    getLPSDKContext().getRoomErrorListener().onError(new LPError(-64, getLPSDKContext().getContext().getString(R.string.bjy_live_cloud_file_delete_response_error) + e.getMessage()));
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void addCloudFile(LPCloudFileModel lpCloudFileModel) {
        if (!getLPSDKContext().getEnterRoomConfig().userData.isOrganizationUser) {
            return;
        }

        List<LPCloudFileModel> previousList = cloudFileList.getParameter();

        for (LPCloudFileModel temp : previousList) {
            if (lpCloudFileModel.getFileId().equals(temp.getFileId())) {
                return;
            }
        }

        previousList.add(lpCloudFileModel);
        cloudFileList.setParameter(previousList);
    }

    @Override
    public void initPageSize(int pageSize) {
        if (pageSize <= 0) {
            return;
        }

        this.pageSize = pageSize;

    }


    /**
     * Holds the inputs of one loadCloudFiles call; the search constructor leaves dirModel null and
     * both flags false.
     */
    public static class ReqDirData {
        public boolean loadMore;
        public LPCloudFileModel dirModel;
        public boolean keepDirHistory;
        public String searchKey;

        public ReqDirData(LPCloudFileModel dirModel, boolean keepDirHistory) {
            this.dirModel = dirModel;
            this.keepDirHistory = keepDirHistory;
        }

        public ReqDirData(String searchKey) {
            this.searchKey = searchKey;
        }


        /**
         * True for plain folder navigation and for search, the only requests checkDirRecord can
         * drop.
         */
        public boolean isFreshRequest() {
            return !keepDirHistory && !loadMore;
        }
    }

}
