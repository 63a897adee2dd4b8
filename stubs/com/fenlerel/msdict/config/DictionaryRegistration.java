// Stand-in for the client of the vendor's licence server, which is not rebuilt here. It always
// refuses: after start() the callback gets a non-zero result on the main thread, unless cancelled.
// It contacts no server.
package com.fenlerel.msdict.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class DictionaryRegistration {
	/** The server's answer for a key it does not accept. */
	static final int NOT_LICENSED = 1;

	private final ResultCallback callback;
	private volatile boolean cancelled = false;

	public DictionaryRegistration(Context context, ResultCallback callback, String key, String oldSerial, String newSerial,
			int productId, int siteId, boolean sync) {
		this.callback = callback;
	}

	public void start() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!cancelled) {
					callback.onResult(NOT_LICENSED);
				}
			}
		});
	}

	public void cancel() {
		cancelled = true;
	}
}
