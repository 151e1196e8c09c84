/*
 * Acts as the Android host around MainActivity for the tests and for Start. The constructor must
 * run first, because the app keeps its download state in statics that survive between tests.
 * launch builds the activity and the single GetService instance that deliver then feeds. deliver
 * and runUntil alternate idling the main looper with handing each intent the app started to that
 * service. runUntil also moves the device clock forward with the real one, because the download
 * threads run in real time.
 */
package it.dranovik.superdownload_lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Plays the Android host's part for the app under Robolectric, and no more: it launches MainActivity
 * with an intent, tells the device's free storage for the download folder, and delivers each intent
 * that the app starts to one GetService, in order, idling the main looper between.
 */
class Host {
	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<MainActivity> controller;
	MainActivity.GetService service;
	/**
	 * Counts up by one per delivered intent, matching the start ids the system would hand to
	 * onStartCommand.
	 */
	private int startId = 0;

	/** Sets the app's static state back (it outlives one test), points download_dir at dir, tells its free space. */
	Host(File dir, long freeBytes) {
		// Every field the app keeps static is put back to its starting value, since one test's
		// download would otherwise leak into the next.
		MainActivity.status = 0;
		MainActivity.clear = true;
		MainActivity.notification = null;
		MainActivity.notificationManager = null;
		MainActivity.dmanager = null;
		MainActivity.receiver = null;
		MainActivity.segments = new ArrayList<MainActivity.Segment>();
		MainActivity.size_total = MainActivity.size_done = MainActivity.size_restarted = 0;
		MainActivity.nthread = MainActivity.nthread_mobile = MainActivity.fails = 0;
		dir.mkdirs();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("download_dir", dir.getPath()).commit();
		// ShadowStatFs counts in 4096-byte blocks: 1 GiB gives 262144 free and available blocks
		// and 262145 in total. The int cast holds up to about 8 TiB.
		ShadowStatFs.registerStats(dir, (int) (freeBytes / 4096) + 1, (int) (freeBytes / 4096), (int) (freeBytes / 4096));
	}

	MainActivity launch(Intent intent) {
		// setup runs the activity through create, start and resume. The service is built
		// separately because Robolectric only records started services and never starts them.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		service = Robolectric.setupService(MainActivity.GetService.class);
		return controller.get();
	}

	/** Delivers the intents started so far, and those they start, until none waits. */
	void deliver() {
		Intent intent;
		// Idling first runs whatever the app has posted, which may start the first intents.
		shadowOf(Looper.getMainLooper()).idle();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Only intents for GetService reach the service; any other started service intent is
			// taken off the queue and dropped.
			if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("GetService"))
				service.onStartCommand(intent, 0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Delivers intents, the device's clock following the real one, until done is true or millis pass. */
	boolean runUntil(BooleanSupplier done, long millis, Runnable eachStep) throws InterruptedException {
		long last = System.currentTimeMillis(), end = last + millis;
		while (System.currentTimeMillis() < end) {
			long now = System.currentTimeMillis();
			// The device clock advances by the real time elapsed since the last pass, so delayed
			// posts such as the speed and time updates fire at the pace the download threads
			// actually run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			deliver();
			// eachStep runs after delivery and before the check, so it sees and can change the
			// state that check reads.
			if (eachStep != null)
				eachStep.run();
			if (done.getAsBoolean())
				return true;
			Thread.sleep(10);
		}
		// A final check after the time runs out reports a condition met during the last sleep.
		return done.getAsBoolean();
	}

	/** The screen shows Finished, Failed, Invalid URL or Not enough free space (a thread may fail first, the screen after). */
	static boolean ended() {
		String shown = MainActivity.text_status.getText().toString();
		return Arrays.asList("Finished", "Failed", "Invalid URL", "Not enough free space").contains(shown);
	}
}
