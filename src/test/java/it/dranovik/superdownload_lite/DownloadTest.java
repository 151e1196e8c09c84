/*
 * Drives whole downloads through MainActivity from the link to the file written, against the local
 * RangeServer. Each test sets server fields first, launches the activity with a link through Host,
 * and then pumps intents and the main looper with Host.runUntil until the screen shows an ending
 * status. Once that status shows, it checks the saved bytes, the Range headers the server saw,
 * notifications and system download records. The helpers below read the shared download folder and
 * the app's static status text. choose taps the progress panel, whose menu differs by state: 0
 * stops or restarts, 1 pauses or resumes, and when finished 0 opens, 2 records, 3 clears.
 */
package it.dranovik.superdownload_lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;

/** Downloads, their control, resume, notification and lite limit, from a server on this machine that honours Range. */
public class DownloadTest extends AppTest {
	private MainActivity view(String link) {
		return host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	private byte[] saved(String name) throws Exception {
		return Files.readAllBytes(new File(dir, name).toPath());
	}

	private String status() {
		return MainActivity.text_status.getText().toString();
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	/**
	 * The temp folder is named after the whole URL run through Uri.encode, so the slashes and
	 * colon in the link stay inside one folder name.
	 */
	private File temp() {
		return new File(dir, MainActivity.DIR_TEMP + "/" + Uri.encode(url));
	}

	/** Taps the progress panel and picks the choice at index which. */
	private void choose(MainActivity activity, int which) {
		activity.findViewById(R.id.progress).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		// The choice starts service intents, so they must be delivered before the test reads any
		// state.
		host.deliver();
	}

	@Test
	public void sharedLinkIsFetchedInRangesAndJoined() throws Exception {
		// A link shared as plain text must start the same download as a viewed one.
		host.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url));
		assertTrue(host.runUntil(Host::ended, 30000, null));
		assertEquals("Finished", status());
		assertArrayEquals(server.body, saved("file.bin"));
		// With the 2600000-byte body, 1 MiB ranges give 0-1048575, 1048576-2097151 and
		// 2097152-3145727, and the server clips the last to end at 2599999; this checks the middle
		// one was asked for.
		assertTrue(server.ranges.contains("bytes=1048576-2097151"));
		assertEquals("Download finished!", notification(1).tickerText);
		assertEquals(1, downloads().getCompletedDownloadsCount());
	}

	@Test
	public void serverNameIsSavedUnquotedOrFailsWhenItCannotBe() throws Exception {
		// The quotes around the name in the header must not reach the saved file's name.
		server.disposition = "attachment; filename=\"report.bin\"";
		MainActivity activity = view(url);
		assertTrue(host.runUntil(Host::ended, 30000, null));
		assertArrayEquals(server.body, saved("report.bin"));
		// A 304-character name exceeds the usual 255-byte file name limit, so joining fails. The
		// ranges stay in the temp folder, and the completed count stays at the first download's 1.
		server.disposition = "attachment; filename=" + "r".repeat(300) + ".bin";
		// Index 1 on a finished download's menu is expected to fetch the link again, now with the
		// long name.
		choose(activity, 1);
		assertTrue(host.runUntil(Host::ended, 30000, null));
		assertEquals("Failed", status());
		assertTrue(temp().exists());
		assertEquals(1, downloads().getCompletedDownloadsCount());
	}

	/** Runs the link to its end, then again once ready is run, and tells that both failed and saved nothing. */
	private void failsTwice(Runnable ready) throws Exception {
		MainActivity activity = view(url);
		assertTrue(host.runUntil(Host::ended, 30000, null));
		assertEquals("Failed", status());
		// The screen can show Failed while other threads still run, so the retry waits for them to
		// end.
		host.runUntil(() -> MainActivity.nthread <= 0, 10000, null);
		ready.run();
		choose(activity, 0);
		assertTrue(host.runUntil(Host::ended, 30000, null));
		assertEquals("Failed", status());
		assertFalse(new File(dir, "file.bin").exists());
	}

	@Test
	public void serverIgnoringRangesOrAnsweringAnErrorFails() throws Exception {
		// Every request gets a 200 with the whole body, so the app's ranged requests are not
		// honoured.
		server.answer = 200;
		failsTwice(() -> {
			// The retry instead meets a 404 carrying a 100-byte body.
			server.answer = 404;
			server.body = new byte[100];
		});
	}

	@Test
	public void unknownSizeOrNoServerFails() throws Exception {
		// A negative advertised length makes the server send no length; the retry then meets no
		// server at all.
		server.advertised = -1;
		failsTwice(server::stop);
	}

	@Test
	public void linkTooLongForATempFolderFailsAtItsFirstRange() throws Exception {
		// 300 extra characters make the encoded temp folder name too long to create.
		view(url + "?" + "a".repeat(300));
		assertTrue(host.runUntil(Host::ended, 30000, null));
		assertEquals("Failed", status());
		// Only one request reached the server, so the failure ends the download instead of being
		// retried on the other ranges.
		assertEquals(1, server.ranges.size());
	}

	@Test
	public void linkWithoutSchemeIsAnInvalidUrl() {
		view("file.bin");
		// No network is involved, so delivering once is enough for the status to settle.
		host.deliver();
		assertEquals("Invalid URL", status());
		assertTrue(server.ranges.isEmpty());
	}

	@Test
	public void addDialogStartsTheLinkUnderAFreeName() throws Exception {
		// An empty link opens the screen without starting a download.
		MainActivity activity = view("");
		new File(dir, "file.bin").createNewFile();
		shadowOf(activity).clickMenuItem(R.id.menu_add);
		// Confirming the dialog with no link must leave the app idle.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.deliver();
		// Status 0 means idle here, as also checked after a declined resume.
		assertEquals(0, MainActivity.status);

		shadowOf(activity).clickMenuItem(R.id.menu_add);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edit_url)).setText(" " + url + " ");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(Host::ended, 30000, null));
		assertArrayEquals(server.body, saved("file (1).bin"));
	}

	/** Starts a slow download, picks a choice while it is downloading, waits for its threads to end. */
	private MainActivity downloadingThenChoose(int which) throws Exception {
		// 15 ms between 16384-byte writes makes a 1 MiB range take about 64 × 15 ms ≈ 1 s, long
		// enough to act while status is 1 (downloading).
		server.delay = 15;
		MainActivity activity = view(url);
		host.runUntil(() -> MainActivity.status == 1, 30000, null);
		choose(activity, which);
		host.runUntil(() -> MainActivity.nthread == 0, 30000, null);
		return activity;
	}

	@Test
	public void pauseResumeThenFinishedChoices() throws Exception {
		MainActivity activity = downloadingThenChoose(1);
		assertEquals("Paused", status());
		assertEquals("Download paused", notification(1).tickerText);
		choose(activity, 1);
		assertTrue(host.runUntil(Host::ended, 60000, null));
		assertArrayEquals(server.body, saved("file.bin"));

		// Index 0 on a finished download sends a chooser whose inner intent views the saved file
		// with the server's content type.
		choose(activity, 0);
		Intent chooser = shadowOf(host.app).getNextStartedActivity();
		Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Uri.fromFile(new File(dir, "file.bin")), open.getData());
		assertEquals("application/octet-stream", open.getType());
		// Index 2 is expected to record the file with the system download list once, and index 3
		// to hide the panel and cancel notification 1.
		choose(activity, 2);
		assertEquals(1, downloads().getRequestCount());
		choose(activity, 3);
		assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
		assertNull(notification(1));
	}

	@Test
	public void stopThenRestartAfterAFailure() throws Exception {
		MainActivity activity = downloadingThenChoose(0);
		assertEquals("Stopped", status());
		// Stopping, unlike pausing, deletes the ranges already fetched.
		assertFalse(temp().exists());

		server.delay = 0;
		// Ten 4096-byte blocks are far below the body's 2600000 bytes.
		ShadowStatFs.registerStats(dir, 10, 10, 10);
		choose(activity, 0);
		assertTrue(host.runUntil(Host::ended, 30000, null));
		assertEquals("Not enough free space", status());
		// 1 << 20 blocks of 4096 bytes are 4 GiB.
		ShadowStatFs.registerStats(dir, 1 << 20, 1 << 20, 1 << 20);
		choose(activity, 0);
		// This waits on status 2 (finished) instead of Host.ended, which the earlier "Not enough
		// free space" text could satisfy at once if the screen had not yet been replaced.
		assertTrue(host.runUntil(() -> MainActivity.status == 2, 30000, null));
		assertArrayEquals(server.body, saved("file.bin"));
	}

	private void savePartial() throws Exception {
		temp().mkdirs();
		// The range file is named after its start offset and holds body bytes 1048576-2097151, the
		// second 1 MiB range, as the app would have saved it.
		try (FileOutputStream out = new FileOutputStream(new File(temp(), "1048576"))) {
			out.write(server.body, 1048576, 1048576);
		}
	}

	@Test
	public void partialFoundIsResumedKeepingItsRanges() throws Exception {
		savePartial();
		view("");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// At launch the app finds the leftover temp folder and asks whether to resume it, naming
		// its link.
		assertTrue(shadowOf(dialog).getMessage().toString().contains(url));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(Host::ended, 30000, null));
		assertArrayEquals(server.body, saved("file.bin"));
		// No request started at 1048576, so the saved range was reused instead of fetched again.
		assertFalse(server.ranges.toString().contains("bytes=1048576-"));
	}

	@Test
	public void savedRangeLostBeforeJoiningFails() throws Exception {
		savePartial();
		view("");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The step deletes the saved range on every pass, so it is gone when the app joins the
		// ranges.
		assertTrue(host.runUntil(Host::ended, 30000, () -> new File(temp(), "1048576").delete()));
		assertEquals("Failed", status());
		assertFalse(new File(dir, "file.bin").exists());
	}

	@Test
	public void partialFoundIsDeletedOnNo() throws Exception {
		savePartial();
		view("");
		// Declining the resume prompt must delete the temp folder and leave the app idle.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.deliver();
		assertFalse(temp().exists());
		assertEquals(0, MainActivity.status);
	}

	@Test
	public void notificationFollowsTheDownloadAndOpensTheApp() throws Exception {
		// The slow server keeps the download running while its start is checked.
		server.delay = 15;
		view(url);
		host.deliver();
		// The same Notification object is updated later, so its ticker and view are read again
		// after the download ends.
		Notification n = MainActivity.notification;
		assertEquals("Download started!", notification(1).tickerText);
		// The service must run in the foreground while downloading and leave it when done.
		assertNotEquals(0, shadowOf(host.service).getLastForegroundNotificationId());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(host.runUntil(Host::ended, 60000, null));
		assertEquals("Download finished!", n.tickerText);
		assertTrue(shadowOf(host.service).isForegroundStopped());
		// Inflating the custom view is the only way to read the progress text it shows.
		View shown = n.contentView.apply(host.app, null);
		assertEquals("Finished: file.bin", ((TextView) shown.findViewById(R.id.notification_progress_text)).getText().toString());
	}

	@Test
	public void notificationIsCancelledWhenTurnedOff() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("show_notification", false).commit();
		view(url);
		assertTrue(host.runUntil(Host::ended, 30000, null));
		assertEquals("Finished", status());
		assertNull(notification(1));
	}

	@Test
	public void liteEditionRefusesFilesOf50MbWithABuyNotice() throws Exception {
		// 50 MiB is advertised with no body sent, so the lite limit is judged on the announced
		// size alone.
		server.advertised = 50L * 1024 * 1024;
		view(url);
		assertTrue(host.runUntil(Host::ended, 60000, null));
		assertEquals("Failed", status());
		// The notice, with id 101, is separate from the progress notification. Tapping it views a
		// store link whose id parameter is the test's expected app id.
		Intent store = shadowOf(notification(101).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("it.dranovik.superdownload", store.getData().getQueryParameter("id"));
		assertFalse(new File(dir, "file.bin").exists());
	}

	@Test
	public void tooLittleFreeSpaceEndsTheDownload() throws Exception {
		// 1000 blocks of 4096 bytes are set as free space, which the test expects the app to
		// refuse for this download.
		ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
		view(url);
		assertTrue(host.runUntil(Host::ended, 30000, null));
		assertEquals("Not enough free space", status());
		assertEquals("Download failed!", notification(1).tickerText);
		assertFalse(temp().exists());
		assertFalse(new File(dir, "file.bin").exists());
	}

	@Test
	public void backKeyKeepsTheDownloadGoing() throws Exception {
		MainActivity activity = view(url);
		// Back must keep the activity alive, so the download in progress continues.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertTrue(host.runUntil(Host::ended, 30000, null));
		assertArrayEquals(server.body, saved("file.bin"));
	}
}
