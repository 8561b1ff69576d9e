package com.baijiayun.livecore.models;

import com.baijiayun.livecore.models.imodels.IUserModel;

/**
 * A local file on its way to the cloud-file store, with the user who uploads it.
 */
public class LPUploadingDocumentModel {
    private final IUserModel self;
    private final String filePath;
    private final boolean isAnimPPT;

    public LPUploadingDocumentModel(IUserModel self, String filePath, boolean isAnimPPT) {
        this.self = self;
        this.filePath = filePath;
        this.isAnimPPT = isAnimPPT;
    }

    public IUserModel getSelf() {
        return self;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isAnimPPT() {
        return isAnimPPT;
    }
}
