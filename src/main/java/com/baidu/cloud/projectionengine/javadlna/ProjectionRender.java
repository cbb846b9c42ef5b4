/*
 * Represents one playback target and turns raw UPnP replies into listener events and cached state.
 * The constructor builds its PostStringRequest around messageNotify, which dispatches on the
 * action name. Transport commands forward their success flag, while GetPositionInfo, GetVolume and
 * GetMediaInfo cut one tag out of the reply text with getTagValue and, for times, convert it with
 * parseTimeToSeconds. The duration cached from GetMediaInfo is compared with later positions to
 * set lastResult.
 */
package com.baidu.cloud.projectionengine.javadlna;

import android.content.Context;
import android.util.Log;

import dlna.projection.engine.upnp.support.UPnPDevice;

/**
 * 代表一个投放目标
 */
public class ProjectionRender {

	public boolean lastResult = true;
	public Context context;
	public Integer renderId;
	/**
	 * The anonymous class reads listener, renderId, duration and position through the enclosing
	 * instance only when a reply arrives, so it sees the values the constructor and earlier
	 * replies assigned.
	 */
	public PostStringRequest.OnMessageNotify messageNotify = new PostStringRequest.OnMessageNotify() {
		@Override
		public void OnDisposeAction(String action,boolean bOk,String sResult) {
			// With no listener every reply is dropped, including the position, volume and duration
			// updates below.
			if(listener != null) {
				switch (action) {
					case "SetAVTransportURI":
						listener.onSetAVTransportURI(renderId,bOk);
						break;
					case "Play":
						listener.onPlayed(renderId,bOk);
						break;
					case "Stop":
						listener.onStoped(renderId,bOk);
						break;
					case "Pause":
						listener.onPaused(renderId,bOk);
						break;
					case "GetPositionInfo":
						// RelTime is H:MM:SS text; for example, 00:01:30 becomes 90 seconds.
						position = parseTimeToSeconds(ProjectionRender.this,
								getTagValue(ProjectionRender.this, sResult, "RelTime", "/RelTime"));
						listener.onCurrent(renderId,position);
						// intValue() compares numbers, whereas == on two Integer objects would
						// compare references. Until a GetMediaInfo reply arrives, duration is 0
						// and this check never passes.
						if(position.intValue() == duration.intValue() && (duration > 0)) {
							//当前时间等于影片总时长
							setLastResult(ProjectionRender.this, true);
						}
						break;
					case "GetVolume":
						// If the reply has no CurrentVolume tag, getTagValue returns an empty
						// string and Integer.valueOf throws NumberFormatException out of this
						// callback. The stored volume is reported by no listener method.
						volume = Integer.valueOf(getTagValue(ProjectionRender.this, sResult,
								"CurrentVolume", "/CurrentVolume"));
						break;
					case "GetMediaInfo":
						duration = parseTimeToSeconds(ProjectionRender.this,
							getTagValue(ProjectionRender.this, sResult,"MediaDuration", "/MediaDuration"));
						// duration is stored before onDuration fires, so later position replies
						// compare against it.
						listener.onDuration(renderId,duration);
						break;
					default:
						//检测到不明的信息
						Log.i("ProjectionRender", "default answer from  projection destion" );
						break;
				}
			}
		}
	};

	public UPnPDevice device;
	public ProjectionRenderListener listener;
	public Integer duration = 0;
	public Integer position = 0;
	public Integer volume = 0;

	public PostStringRequest request = null;

	public interface  ProjectionRenderListener {
		void onSetAVTransportURI(int p,boolean bOk);
		void onPlayed(int p,boolean bOk);
		void onStoped(int p,boolean bOk);
		void onPaused(int p,boolean bOk);
		void onDuration(int p,Integer seconds);
		void onCurrent(int p,Integer seconds);
	}

	public ProjectionRender(Context context, UPnPDevice device, Integer renderId,
							ProjectionRenderListener listener) {
		this.device = device;
		this.context = context;
		this.renderId = renderId;
		this.listener = listener;

		this.request = new PostStringRequest(messageNotify);
	}

	//返回以秒为单位的Integer
	public static Integer parseTimeToSeconds(ProjectionRender render, String strTime) {
		Integer seconds = 0;
		String[] array = strTime.split("\\:");
		if(array.length == 3) {
			try {
				seconds += Integer.valueOf(array[0]) * 60 * 60;
				seconds += Integer.valueOf(array[1]) * 60;
				seconds += Integer.valueOf(array[2]);
			} catch (NumberFormatException e) {
				Log.w("ProjectionRender", "unparsable time value: " + strTime);
				seconds = 0;
			}
		}
		return seconds;
	}

	/**
	 * Finds a value by plain substring search, not XML parsing. The start tag name is matched
	 * without its bracket, the value begins one character past it to skip the '>', and ends one
	 * character before the end tag to skip the '<'. Example: in <RelTime>00:00:05</RelTime>,
	 * startOffset is 1, beginIndex 9, endOffset 18 and endIndex 17, giving 00:00:05. An empty
	 * string is returned if either tag is absent, and the first occurrence of the name wins.
	 */
	public static String getTagValue(ProjectionRender render, String sXml,String sStartTag, String sEndTag) {
		Integer startOffset = sXml.indexOf(sStartTag);
		// The end tag is searched only after the start, so an earlier closing tag is not picked
		// up.
		Integer endOffset = sXml.indexOf(sEndTag,startOffset + 1);

		String value = "";
		if(-1 != startOffset && -1 != endOffset) {
			int beginIndex = startOffset + sStartTag.length() + 1;
			int endIndex = endOffset - 1;
			if(beginIndex <= endIndex && endIndex <= sXml.length()) {
				value = sXml.substring(beginIndex, endIndex);
			}
		}
		return value;
	}

	public static boolean setLastResult(ProjectionRender render, boolean bresult) {
		render.lastResult = bresult;
		return bresult;
	}

}
