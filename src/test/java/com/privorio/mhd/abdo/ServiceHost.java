package com.privorio.mhd.abdo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part, which Robolectric leaves out, for the tests and AudioCacheExample: delivers
 * each intent given to startService to its service (one instance a class), lets the services' pool
 * threads finish and idles the main looper so that broadcasts arrive.
 */
class ServiceHost {

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services =
			new HashMap<String, ServiceController<? extends Service>>();
	private int startId;

	/**
	 * An intent that starts AudioCacheService with the action.
	 */
	Intent command(String action) {
		return new Intent(app, AudioCacheService.class).setAction("com.privorio.mhd.abdo.AudioCache.action." + action);
	}

	/**
	 * What an app's ServiceConnection gets from bindService: the service behind its ServiceBinder.
	 */
	AudioCacheService bind() {
		return ((ServiceBinder) service(AudioCacheService.class).onBind(command("START"))).getService();
	}

	<T extends Service> T service(Class<T> type) {
		return type.cast(services.get(type.getName()).get());
	}

	void stop(Class<? extends Service> type) {
		services.remove(type.getName()).destroy();
	}

	void run() throws Exception {
		run(() -> false);
	}

	/**
	 * Runs until the condition holds after an idle main looper, or until nothing is left to do.
	 */
	void run(BooleanSupplier until) throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0; quiet < 3; Thread.sleep(10)) {
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				String name = intent.getComponent().getClassName();
				if (!services.containsKey(name))
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
				services.get(name).withIntent(intent).startCommand(0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (until.getAsBoolean())
				return;
			quiet = intent == null && pool.getActiveCount() == 0 ? quiet + 1 : 0;
		}
	}
}
