/*
 * Type token for a CallService reply whose inner data is a list of DiagPkgDisplay.
 */
package com.draronex.dcloud.service;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.result.DiagPkgDisplay;
import com.draronex.dcloud.result.StateResult;

import java.util.List;

class CallSvc$1 extends TypeReference<StateResult<StateResult<List<DiagPkgDisplay>>>> {
}
