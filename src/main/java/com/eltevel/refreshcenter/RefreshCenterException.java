/*
 * Checked exception the client throws when the server reports failure or a request hits an
 * IOException.
 */
package com.eltevel.refreshcenter;

public class RefreshCenterException extends Exception {
	private static final long serialVersionUID = 1L;

	public RefreshCenterException() {
		super();
	}

	public RefreshCenterException(String msg) {
		super(msg);
	}

}
