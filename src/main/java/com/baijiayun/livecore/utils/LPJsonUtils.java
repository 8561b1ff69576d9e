package com.baijiayun.livecore.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * One Gson for the whole SDK; models name their JSON keys with @SerializedName.
 */
public class LPJsonUtils {
    public static final Gson gson = new Gson();

    public static <T> T parseJsonObject(JsonObject jsonObject, Class<T> cls) {
        return gson.fromJson(jsonObject, cls);
    }

    public static <T> T parseString(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    public static JsonObject toJsonObject(Object object) {
        return gson.toJsonTree(object).getAsJsonObject();
    }

    public static String toString(Object object) {
        return gson.toJson(object);
    }

    /**
     * Parses a response body into its model.
     */
    public static class LPShortResultTypeAdapter {
        public <T> T jsonStringToModel(Class<T> cls, String json) {
            return gson.fromJson(json, cls);
        }
    }
}
