/*
 * Recorder callback that publishes the current SVG record to the UI as JSON with message code 1014
 * through the owner's context; nothing is sent while svgRecord is null.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.SVGRecordMessage;

import json.JsonUtil;
import recorder.CsvRecorder;

public final class SvgRecordSender implements CsvRecorder.RecordListener {
	public final SvgComponentFunction owner;
	public SVGRecordMessage svgRecord;

	public SvgRecordSender(SvgComponentFunction owner) {
		this.owner = owner;
	}

	@Override
	public final void sendRecord() {
		if (svgRecord == null)
			return;
		owner.context.getDiagnosticMessage().setBody(JsonUtil.toJSONString(svgRecord));
		owner.context.getDiagnosticMessage().setCode(1014);
		owner.context.notifyMessageArrived();
	}
}
