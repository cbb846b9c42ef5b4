package dlna.projection.engine.upnp.support;

import com.baidu.cloud.projectionengine.javadlna.ProjectionRender;
import com.baidu.cloud.projectionengine.javadlna.UPnpAction;

/**
 * The polling thread: asks the render's device for its position and the media's duration about once a
 * second, until lastResult is set by stop() or by the end of the media.
 */
public class PositionPollingTask implements Runnable {

	public final ProjectionRender render;

	public PositionPollingTask(ProjectionRender render) {
		this.render = render;
	}

	@Override
	public void run() {
		// lastResult is checked once a round, so polling ends up to a second after it is set.
		while (!render.lastResult) {
			render.request.enqueue(instanceAction("GetPositionInfo"), render.device);
			render.request.enqueue(instanceAction("GetMediaInfo"), render.device);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt also ends the polling, even while lastResult is false.
				return;
			}
		}
	}

	private static UPnpAction instanceAction(String name) {
		UPnpAction action = new UPnpAction(name);
		action.addArgument("0", "InstanceID");
		return action;
	}
}
