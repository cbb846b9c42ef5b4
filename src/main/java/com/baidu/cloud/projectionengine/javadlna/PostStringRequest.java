/*
 * Sends UPnP control requests and reports their replies through a callback. enqueue wraps an
 * action and its target device in a PostRequestTask and hands it to the shared TaskExecutor pool.
 * sendRequest makes a blocking OkHttp call and, on a 2xx status, passes the action name and reply
 * body to the OnMessageNotify given at construction. That callback therefore runs on whatever
 * thread calls sendRequest.
 */
package com.baidu.cloud.projectionengine.javadlna;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;

import dlna.projection.engine.upnp.support.HttpClientProvider;
import dlna.projection.engine.upnp.support.PostRequestTask;
import dlna.projection.engine.upnp.support.TaskExecutor;
import dlna.projection.engine.upnp.support.UPnPDevice;

import okhttp3.Request;
import okhttp3.Response;

/**
 * PostRequest 处理UPNP协议请求
 */
public class PostStringRequest {

	public enum MESSAGE_RESULT{
		MESSAGE_SUCCESS,
		MESSAGE_FAILED
	}

	public interface OnMessageNotify {
		void OnDisposeAction(String action,boolean bOk,String sResult);
	}

	/**
	 * sendRequest reads this on each successful reply; when it is null, the reply body is still
	 * read and logged but reaches no one.
	 */
	public OnMessageNotify notifyListener = null;

	public PostStringRequest(OnMessageNotify listener) {
		notifyListener = listener;
	}

	/**
	 * 异步处理UPNP协议请求
	 * @param action UPNP协议内容
	 * @param device　目标设备
	 */
	public void enqueue(UPnpAction action,UPnPDevice device) {
		// This is called before the static executor field is read, and its return value is unused;
		// if executor is still null, the task is dropped with no callback.
		TaskExecutor.getInstance();
		PostRequestTask task = new PostRequestTask(this,action,device);
		ScheduledExecutorService executor = TaskExecutor.executor;
		if(executor != null) {
			executor.execute(task);
		}
	}

	public static void sendRequest(PostStringRequest request,Request subrequest,UPnpAction action) throws IOException {
		// execute() blocks the calling thread until the reply arrives, and network failures reach
		// the caller as IOException.
		Response response = HttpClientProvider.getClient().newCall(subrequest).execute();
		if(response.isSuccessful()) {
			String sResponse = response.body().string();
			Log.e("PostStringRequest", sResponse);
			if(null != request.notifyListener) {
				request.notifyListener.OnDisposeAction(action.actionName, true, sResponse);
			}

		} else {
			// A non-2xx status is only logged and the response closed, so the listener hears
			// nothing from this path.
			Log.e("PostStringRequest", response.toString());
			response.close();
		}
	}

}
