// Part of the licence-server stand-in (see DictionaryRegistration): the answer of a registration,
// 0 when the key is accepted, else the server's refusal code (2 no licences left, 4 not a valid
// device, 5 not a valid product).
package com.fenlerel.msdict.config;

public interface ResultCallback {
	void onResult(int status);

	void onError(Throwable exception);
}
