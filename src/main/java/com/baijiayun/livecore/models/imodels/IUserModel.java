/*
 * Read-only view of a user: number, display name and avatar.
 */
package com.baijiayun.livecore.models.imodels;

public interface IUserModel {
    String getNumber();

    String getName();

    String getAvatar();
}
