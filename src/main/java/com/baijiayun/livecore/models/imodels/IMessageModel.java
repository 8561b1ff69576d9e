/*
 * Read-only contract for a chat message: text, sender, send time and type.
 */
package com.baijiayun.livecore.models.imodels;

import com.baijiayun.livecore.context.LPConstants;

import java.util.Date;

public interface IMessageModel {
    String getContent();

    IUserModel getFrom();

    Date getTime();

    LPConstants.MessageType getMessageType();
}
