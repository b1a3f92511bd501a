/*
 * Plain holder pairing a request ID and method name with the HTTP status and whatever object was
 * produced.
 */
package com.jalbevia.api;

public class ApiEngineResult {

	public long requestID;
	public String methodName;
	public int httpStatus;
	
	public Object resultObject;
	
	public ApiEngineResult(long requestID, String methodName, int httpStatus, Object resultObject) {
		this.requestID = requestID;
		this.methodName = methodName;
		this.httpStatus = httpStatus;
		this.resultObject = resultObject;
	}
	
}
