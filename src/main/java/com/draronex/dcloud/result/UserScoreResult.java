package com.draronex.dcloud.result;

/**
 * 描述：软件包积分和积分等级
 **/
public class UserScoreResult extends EcuListFileResult.ObjectSummary {

}
