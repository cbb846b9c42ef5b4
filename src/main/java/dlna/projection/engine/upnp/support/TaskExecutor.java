package dlna.projection.engine.upnp.support;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Serial scheduler: one thread, so UPnP actions reach a renderer in the order they were sent.
 */
public class TaskExecutor {

	public static ScheduledExecutorService executor;

	private static TaskExecutor instance;

	public TaskExecutor() {
		// The class lock guards the static executor, since the constructor is public. A second
		// instance reuses the one thread.
		synchronized (TaskExecutor.class) {
			if (executor == null) {
				executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
					Thread thread = new Thread(runnable, "TaskExecutor");
					// Daemon, so a pending task never keeps the JVM alive.
					thread.setDaemon(true);
					return thread;
				});
			}
		}
	}

	public static synchronized TaskExecutor getInstance() {
		if (instance == null) {
			instance = new TaskExecutor();
		}
		return instance;
	}
}
