/*
 * Adds nothing to LPShortResult: it is the same err_no, message and data envelope under a separate
 * type.
 */
package com.baijiayun.livecore.models;

public class LPUploadScreenshotResult extends LPShortResult {
}
