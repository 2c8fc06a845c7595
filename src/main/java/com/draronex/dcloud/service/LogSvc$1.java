package com.draronex.dcloud.service;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.result.StateResult;

/**
 * Keeps the StateResult<Boolean> type at runtime for fastjson.
 */
class LogSvc$1 extends TypeReference<StateResult<Boolean>> {
}
