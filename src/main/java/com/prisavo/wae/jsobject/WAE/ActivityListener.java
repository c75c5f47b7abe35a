/*
 * Registers this object as both the activity's resume and pause listener; sendResume and sendPause
 * then forward those events to the script side as onResume and onPause calls through
 * MessageManager.
 */
package com.prisavo.wae.jsobject.WAE;

import com.prisavo.wae.WaeAbstractJsObject;

public class ActivityListener extends WaeAbstractJsObject {
	@Override
	protected void init() {
		view.activity.resumeListener = this;
		view.activity.pauseListener = this;
	}

	@Override
	public void destory() {
		// Only fields that still point to this object are cleared, so a listener registered later
		// by another instance stays in place.
		if (view.activity.resumeListener == this) view.activity.resumeListener = null;
		if (view.activity.pauseListener == this) view.activity.pauseListener = null;
		super.destory();
	}

	public ActivityListener() {
	}

	public void pauseTimer() {
		view.pauseTimers();
	}

	public void sendResume() {
		MessageManager.sendMessage(view, objectId, "Resume");
	}
	public void sendPause() {
		MessageManager.sendMessage(view, objectId, "Pause");
	}
}
