/*
 * Pairs a session property with a label and turns them into a line of the error report when the
 * property is present in the current session.
 */
package com.alsalor.base.error;

import com.alsalor.core.ex.Ex;
import com.alsalor.core.session.SessionManager;

public class ErrorReportSessionMessage {

	private String sessionProperty;

	private String message;

	public ErrorReportSessionMessage() {
	}

	public ErrorReportSessionMessage(String sessionProperty, String message) {
		this.sessionProperty = sessionProperty;
		this.message = message;
	}

	public String getSessionProperty() {
		return sessionProperty;
	}

	public void setSessionProperty(String sessionProperty) {
		this.sessionProperty = sessionProperty;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Returns an empty string when the key is absent. With message Sede and a stored value of 3,
	 * it returns "<br> Sede:3".
	 */
	public String generateMessage() throws Ex {
		if (SessionManager.getSessionData().getData().containsKey(sessionProperty)) {
			return "<br> " + message + ":" + SessionManager.getSessionData().getAttr(sessionProperty);
		}
		return "";
	}

}
