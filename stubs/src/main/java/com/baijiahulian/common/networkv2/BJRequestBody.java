// Stand-in for the networking library's request body: builds OkHttp form, multipart and raw bodies.
package com.baijiahulian.common.networkv2;

import java.io.File;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class BJRequestBody {
    public static final MediaType MEDIA_TYPE_IMAGE = MediaType.parse("image/*");
    public static final MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    private final RequestBody requestBody;

    public BJRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    public RequestBody getRequestBody() {
        return requestBody;
    }

    /** A null value is sent as an empty field. */
    public static BJRequestBody createWithFormEncode(Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return new BJRequestBody(builder.build());
    }

    public static BJRequestBody createWithMultiForm(Map<String, String> params, String partName, File file, MediaType type) {
        MultipartBody.Builder builder = multipart(params);
        builder.addFormDataPart(partName, file.getName(), RequestBody.create(file, type));
        return new BJRequestBody(builder.build());
    }

    public static BJRequestBody createWithMultiForm(Map<String, String> params, Map<String, File> files, Map<String, MediaType> types) {
        MultipartBody.Builder builder = multipart(params);
        for (Map.Entry<String, File> entry : files.entrySet()) {
            File file = entry.getValue();
            builder.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(file, types.get(entry.getKey())));
        }
        return new BJRequestBody(builder.build());
    }

    public static BJRequestBody batchUploadFileForm(Map<String, String> params, String partName, List<File> files, List<MediaType> types) {
        MultipartBody.Builder builder = multipart(params);
        for (int i = 0; i < files.size(); i++) {
            builder.addFormDataPart(partName, files.get(i).getName(), RequestBody.create(files.get(i), types.get(i)));
        }
        return new BJRequestBody(builder.build());
    }

    private static MultipartBody.Builder multipart(Map<String, String> params) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return builder;
    }
}
