/*
 * Carries request results back to the thread that owns this handler. sendClientResult can be
 * called from any thread: it wraps the four values in a private ClientResult and queues it.
 * handleMessage later unpacks that object on the handler's thread and passes its fields to the
 * subclass's handleResult.
 */
package com.jalbevia.clientplz;

import android.os.Handler;
import android.os.Message;

public abstract class ClientPlzResultHandler extends Handler
{
	public enum ResultCode
	{
		OK,
		FAILED
	}
	
	private class ClientResult
	{
		public long requestID;
		public ResultCode resultCode;
		public String resultMessage;
		public Object resultData;
		
		public ClientResult(long requestID, ResultCode resultCode, String resultMessage, Object resultData)
		{
			this.requestID = requestID;
			this.resultCode = resultCode;
			this.resultMessage = resultMessage;
			this.resultData = resultData;
		}
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		// Every message is assumed to come from sendClientResult, since any other obj would fail
		// this cast.
		ClientResult clientResult = (ClientResult)msg.obj;
		
		handleResult(clientResult.requestID, clientResult.resultCode, clientResult.resultMessage, clientResult.resultData);
	}
	
	public void sendClientResult(long requestID, ResultCode resultCode, String resultMessage, Object resultData)
	{
		Message msg = obtainMessage(0, new ClientResult(requestID, resultCode, resultMessage, resultData));
		sendMessage(msg);
	}
	
	public abstract void handleResult(long requestID, ResultCode resultCode, String resultMessage, Object resultData);
}
