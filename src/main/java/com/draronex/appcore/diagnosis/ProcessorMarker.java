/*
 * Declares no members, so implementing it adds no methods.
 */
package com.draronex.appcore.diagnosis;

public interface ProcessorMarker {
}
