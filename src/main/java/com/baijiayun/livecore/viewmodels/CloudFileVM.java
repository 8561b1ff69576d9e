/*
 * Interface of the cloud-file view model. Its getters point to a current file list and a folder
 * record, and each has a Flowable that emits on change. The request methods fetch, page, search,
 * upload, delete and add entries. loadNextPage and requestAddCloudFile return an LPError directly
 * instead of reporting through a stream. initPageSize sets the paging size.
 */
package com.baijiayun.livecore.viewmodels;

import com.baijiahulian.common.networkv2.BJProgressCallback;
import com.baijiayun.livecore.context.LPError;
import com.baijiayun.livecore.models.LPUploadingDocumentModel;
import com.baijiayun.livecore.models.file.cloudfile.LPCloudFileModel;

import java.util.List;

import io.reactivex.Flowable;

/**
 * The room's cloud-file store: browse, search, page, upload, delete, and add a file to the documents.
 */
public interface CloudFileVM {
    void uploadCloudFileWithProgress(LPUploadingDocumentModel uploadingDocumentModel, BJProgressCallback progressCallback);

    void requestCloudFileAll();

    void onRefresh();

    LPError loadNextPage(String searchKey);

    void requestCloudFileInDir(LPCloudFileModel dirModel);

    void requestSearchFile(String searchKey, boolean remember);

    void requestBackDirRecord(int clickedIndex);

    LPError requestAddCloudFile(LPCloudFileModel lpCloudFileModel);

    List<LPCloudFileModel> getCloudFileList();

    Flowable<List<LPCloudFileModel>> getObservableOfCloudListChanged();

    Flowable<List<LPCloudFileModel>> getObservableOfDirRecordChanged();

    void deleteCloudFile(String fileId);

    void addCloudFile(LPCloudFileModel lpCloudFileModel);

    void initPageSize(int pageSize);

    void destroy();
}
