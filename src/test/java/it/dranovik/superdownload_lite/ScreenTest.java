/*
 * Checks MainActivity's idle start screen, launched with no link: the empty list, the options
 * menu, and the detail rows behind the expand toggle. It also checks the Preferences screen the
 * Settings item opens, and that values saved there steer the next download. Last, it checks that
 * History and a tap on a system download notification both open the system downloads view. The
 * shared server, folder and Host from AppTest serve the one download made here.
 */
package it.dranovik.superdownload_lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowStatFs;

/** The start screen, its details, settings and history. */
public class ScreenTest extends AppTest {
	MainActivity activity;

	@Before
	public void launch() {
		activity = host.launch(new Intent(Intent.ACTION_MAIN));
	}

	@Test
	public void startShowsNoFilesAndTheMenu() {
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_files).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
		// The notification is built at start with the app's own layout, before any download
		// begins.
		assertEquals(R.layout.notification, MainActivity.notification.contentView.getLayoutId());
		Menu menu = new RoboMenu(activity);
		// A RoboMenu gives onCreateOptionsMenu a menu to inflate into, so the titles can be read
		// back.
		activity.onCreateOptionsMenu(menu);
		assertEquals("Add", menu.findItem(R.id.menu_add).getTitle().toString());
		assertEquals("History", menu.findItem(R.id.menu_history).getTitle().toString());
		assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle().toString());
	}

	@Test
	public void expandTogglesTheDetailRows() {
		// Each click flips the three detail rows together and swaps the toggle's label.
		MainActivity.text_expand.performClick();
		assertEquals(View.VISIBLE, MainActivity.row_time.getVisibility());
		assertEquals(View.VISIBLE, MainActivity.row_threads.getVisibility());
		assertEquals(View.VISIBLE, MainActivity.row_dual_mode.getVisibility());
		assertEquals("[ - ]", MainActivity.text_expand.getText().toString());
		MainActivity.text_expand.performClick();
		assertEquals(View.GONE, MainActivity.row_time.getVisibility());
		assertEquals("[ + ]", MainActivity.text_expand.getText().toString());
	}

	@Test
	public void settingsAreShownAndUsedByTheNextDownload() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		Intent next = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), next.getComponent().getClassName());
		// Started activities are only recorded, so Preferences is built from the recorded intent
		// to check its keys exist.
		Preferences prefs = Robolectric.buildActivity(Preferences.class, next).setup().get();
		for (String key : new String[] { "download_dir", "show_notification", "dual_mode", "multi_thread", "big_chunks" })
			assertNotNull(key, prefs.findPreference(key));

		File other = tmp.newFolder("Other");
		// Host registered free space for the default folder only; the new folder needs its own
		// figures or the download would be refused.
		ShadowStatFs.registerStats(other, 1 << 20, 1 << 20, 1 << 20);
		PreferenceManager.getDefaultSharedPreferences(prefs).edit().putString("download_dir", other.getPath())
				.putBoolean("big_chunks", false).commit();
		// newIntent hands the link to the activity already running, as a second view of a link
		// would.
		host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("file.bin"))));
		host.runUntil(Host::ended, 30000, null);
		assertArrayEquals(server.body, Files.readAllBytes(new File(other, "file.bin").toPath()));
		// With big_chunks off, the second range is expected to be 349525-699049, which is 349525
		// bytes, a third of the 1 MiB range used by default.
		assertEquals(true, server.ranges.contains("bytes=349525-699049"));
	}

	@Test
	public void historyOpensTheSystemDownloads() {
		shadowOf(activity).clickMenuItem(R.id.menu_history);
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(host.app).getNextStartedActivity().getAction());
		// The broadcast is received only when the looper is idled, which deliver does.
		host.app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		host.deliver();
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(host.app).getNextStartedActivity().getAction());
	}
}
