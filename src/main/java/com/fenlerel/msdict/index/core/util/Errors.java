package com.fenlerel.msdict.index.core.util;

import java.io.IOException;

public class Errors {
	/**
	 * A download that failed for a network reason.
	 */
	public static class DownloadFailedException extends IOException {
		public DownloadFailedException(String message) {
			super(message);
		}
	}
}
