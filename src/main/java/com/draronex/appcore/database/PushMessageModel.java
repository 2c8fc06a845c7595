/*
 * Adds no members to ResPushMessageResult; it is the same data under a class in the database
 * package.
 */
package com.draronex.appcore.database;

import com.draronex.dcloud.result.ResPushMessageResult;

public class PushMessageModel extends ResPushMessageResult {
}
