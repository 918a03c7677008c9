/*
 * Receives a Fetcher's outcome: success on response code 200, otherwise an error with the code and
 * body.
 */
package com.galnono.tarc.model;

import unnamed.DeviceIdType;

public interface FetchListener {

	void onFetchSuccess(String nodeId, DeviceIdType mediaType,
			RequestState status);

	void onFetchError(String nodeId, DeviceIdType mediaType,
			RequestState status, int code, String responseBody);

}
