/*
 * Has the same fields as the registration result and adds nothing of its own.
 */
package com.draronex.dcloud.result;

public class ResUserResult extends ResUserRegisterResult {
}
