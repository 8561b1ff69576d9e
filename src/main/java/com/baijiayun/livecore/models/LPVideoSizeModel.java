/*
 * Carries one size report for a user's stream and session type. Equality and the hash both cover
 * all four public fields, so two reports match only when the user, the session type and both
 * dimensions agree.
 */
package com.baijiayun.livecore.models;

import java.util.Objects;

/**
 * A stream's picture size as the engine reports it. Equal sizes of the same stream are equal.
 */
public class LPVideoSizeModel {
    public String userId;
    public int width;
    public int height;
    public int sessionType;

    public LPVideoSizeModel(String userId, int width, int height, int sessionType) {
        this.userId = userId;
        this.width = width;
        this.height = height;
        this.sessionType = sessionType;
    }

    @Override
    public boolean equals(Object o) {
        // Null and objects of any other type fail the instanceof test and compare unequal.
        if (!(o instanceof LPVideoSizeModel)) return false;
        LPVideoSizeModel other = (LPVideoSizeModel) o;
        return width == other.width && height == other.height && sessionType == other.sessionType
                && Objects.equals(userId, other.userId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, width, height, sessionType);
    }
}
