package com.lanrino.ioioscript;

/**
 * Callbacks for loading, unloading and error reporting.
 *
 */
public interface StatusListener {
	/**
	 * Load and Unload take no arguments. Only Error says why, through an ErrorCode.
	 */
	public void Load();
	
	public void Unload();
	/**
	 * Error.
	 *
	 * @param errorCode
	 *            error code indicating reason
	 */
	public void Error(ErrorCode errorCode);
	public enum ErrorCode {
		INVALID_PACKAGE_NAME,
		NON_MATCHING_UID,
		NOT_MARKET_MANAGED,
		CHECK_IN_PROGRESS,
		INVALID_PUBLIC_KEY,
		MISSING_PERMISSION,
	};
}
