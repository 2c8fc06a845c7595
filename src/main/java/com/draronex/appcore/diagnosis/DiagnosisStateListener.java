package com.draronex.appcore.diagnosis;

/**
 * Type of DiagnosisContext.stateListener, the observer of a session's state.
 */
public interface DiagnosisStateListener {
}
