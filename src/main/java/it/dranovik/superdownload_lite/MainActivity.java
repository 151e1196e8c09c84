/*
 * Downloads one URL at a time by splitting it into byte ranges that are fetched in parallel over
 * the main (wlan0/eth0) and mobile network interfaces, then joins the saved ranges into one file.
 * The activity takes a URL from a share or view intent, the add dialog or a leftover partial
 * download, and starts GetService. The service receives every step as an intent action: start,
 * partial progress, range done, resume and finished. It keeps all progress in static fields, which
 * the activity and the worker threads also read and write. Each range runs on its own thread,
 * writes a temp file named by its start offset and reports back by intent. The service then plans
 * further ranges until none remain, and a compaction thread writes the output file.
 */
package it.dranovik.superdownload_lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * All download state lives in static fields, so the service, its worker threads and any activity
 * instance see the same values; a recreated activity reattaches its views to them in onCreate.
 */
public class MainActivity extends Activity {
	public static final String TAG_LOG = "SuperDownload";

	/**
	 * Upper bound on requests counted in nthread; the spawning loop in onStartCommand stops once
	 * it is reached.
	 */
	public static final int MAX_THREADS = 7;
	/**
	 * With the value 1 the spawning loop launches at most two requests per event: the check runs
	 * after each launch and breaks once the post-incremented counter was already 1.
	 */
	public static final int MAX_SPAWNED_THREADS = 1;
	/**
	 * Fourteen failed ranges are tolerated; the counter resets whenever a partial-progress message
	 * reports new bytes, so the download fails only after more than fourteen failures with no data
	 * arriving in between.
	 */
	public static final int MAX_FAILS = MAX_THREADS * 2;
	/**
	 * One MiB, used both as the largest range a single request asks for and as the read buffer
	 * size; ReadPreferences may shrink the effective value to a third.
	 */
	public static final int BUFFER_SIZE = 1024 * 1024;

	private static final NumberFormat formatterSpeed = new DecimalFormat("#,##0.00");
	/**
	 * Evaluated once when the class loads; the default download directory is built from it.
	 */
	public static final String DIR_STOR = Environment.getExternalStorageDirectory().getPath();
	public static final String DIR_DOWN = DIR_STOR + "/Download";
	/**
	 * Name of the temp root inside the download directory; each URL gets a subdirectory holding
	 * one file per range, named by the range's start offset.
	 */
	public static final String DIR_TEMP = ".SuperDownloadTemp";
	/**
	 * True below Gingerbread (API 9), where the system DownloadManager does not exist; history and
	 * hand-off then show a warning dialog instead.
	 */
	public static final boolean FROYO = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;

	public static boolean lite = true;
	/**
	 * Lite builds refuse files whose reported length reaches 50 MiB; onCreate lifts the cap to
	 * Long.MAX_VALUE when the package name lacks "_lite".
	 */
	public static long max_size = 50 * 1024 * 1024;

	/**
	 * View references are assigned in onCreate and stay null until an activity exists;
	 * progressVisibility and progressUpdate test them for null so the service can run without a
	 * screen.
	 */
	public static View progress = null;
	public static View no_files = null;
	public static View row_time = null;
	public static View row_threads = null;
	public static View row_dual_mode = null;
	public static ProgressBar progressBar = null;
	public static TextView text_status = null;
	public static TextView text_filename = null;
	public static TextView text_progress = null;
	public static TextView text_time = null;
	public static TextView text_speed = null;
	public static TextView text_threads = null;
	public static TextView text_expand = null;
	public static TextView text_dual_mode = null;

	public static NotificationManager notificationManager = null;
	/**
	 * The single ongoing notification, id 1, created once in onCreate and reused by progressUpdate
	 * and startForeground.
	 */
	static Notification notification = null;
	/**
	 * Kept in a static field because SharedPreferences holds registered listeners only weakly;
	 * without a strong reference the listener could be collected.
	 */
	private static SharedPreferences.OnSharedPreferenceChangeListener listener;

	public static boolean multi_thread = true;
	public static boolean big_chunks = true;
	public static boolean show_notification = true;
	/**
	 * True while the progress panel is hidden and the empty view shown; progressVisibility keeps
	 * it in step with what is visible.
	 */
	public static boolean clear = true;
	public static String download_dir = DIR_DOWN;
	public static String temp_dir = download_dir+"/" + DIR_TEMP;
	/**
	 * 0 disabled, 1 enabled, 2 suspended, matching dualModeText; 2 is set when interface addresses
	 * cannot be found and goes back to 1 at the next start.
	 */
	public static int dual_mode = 1;
	/**
	 * Current range and buffer length, set by ReadPreferences from big_chunks.
	 */
	public static int buffer_size = BUFFER_SIZE;

	/**
	 * nthread counts range requests in flight and nthread_mobile the subset marked mobile; both
	 * change only in onStartCommand, as requests launch and as ACTION_GETURL_DONE arrives.
	 */
	public static int nthread = 0;
	public static int nthread_mobile = 0;
	/**
	 * Consecutive address-lookup misses per interface kind, counted in getAddressByType and
	 * compared in ACTION_GETURL_DONE to decide when to suspend dual mode.
	 */
	public static int failed_mobile = 0;
	public static int failed_main = 0;
	/**
	 * Content-Length of the first response, 0 while unknown; every range plan in getSegment
	 * depends on it.
	 */
	static long size_total = 0;
	static long time_start = 0;
	/**
	 * Time of the last progressUpdate; worker threads compare against it so partial-progress
	 * messages go out only when no update ran in the last 800 ms.
	 */
	static long time_update = 0;
	static long size_done = 0;
	/**
	 * last_update and last_size snapshot time and bytes at the previous current-speed sample;
	 * size_restarted holds the bytes loaded from an earlier session, excluded from the average
	 * speed.
	 */
	static long last_update = 0;
	static long last_size = 0;
	static long size_restarted = 0;
	static float speed_curr = 0;
	/**
	 * file_name comes from the URL's last path segment or Content-Disposition, file_down is the
	 * output path chosen by getFileName, and temp_file_dir is this URL's temp directory.
	 */
	static String url_orig = "";
	static String file_name = "";
	static String file_down = "";
	static String mime_type = "";
	static String temp_file_dir = "";
	/**
	 * Byte ranges with inclusive ends in creation order; a range's list index is its id in
	 * intents, so entries are only appended during a download and cleared at the next start.
	 */
	static List<Segment> segments = new ArrayList<Segment>();
	/**
	 * Download state, indexing statusText in progressUpdate: 0 stopped, 1 downloading, 2 finished,
	 * 3 starting, 4 finishing, 5 failed, 6 invalid URL, 7 not enough space, 8 paused.
	 */
	static int status = 0;
	/**
	 * Count of completed ranges, used to take a current-speed sample only on some completions.
	 */
	static int speed_count = 0;
	static int fails = 0;

	public static DownloadManager dmanager = null;
	public static BroadcastReceiver receiver = null;

	public SharedPreferences mPrefs = null;

	/**
	 * Orders segments by start offset ascending so compaction writes range files in file order;
	 * equal starts compare as equal.
	 */
	public static class segmentComparator implements Comparator<Segment> {
		@Override
		public int compare(Segment s1, Segment s2) {
			return s1.start == s2.start ? 0 : s1.start < s2.start ? -1 : 1;
		}
	}

	/**
	 * An inclusive byte range; done marks data saved to its temp file, failed marks a request that
	 * returned nothing, and failed ranges no longer count as covering their bytes in getSegment.
	 */
	public static class Segment {
		public long start = 0, end = 0;

		public boolean done = false, failed = false;

		public Segment(long st, long en) {
			start = st;
			end = en;
		}
	}

	/**
	 * Started, never bound: every step arrives as an intent to onStartCommand on the main thread,
	 * while network and file work runs on new threads that report back with further intents.
	 */
	public static class GetService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// Every action carries the URL extra, so follow-up requests are built from it rather
			// than from url_orig.
			final String url = intent.getStringExtra("url");

			if (intent.getAction().equals(".ACTION_START")) {
				// Starts only from an idle status (stopped, finished, failed, invalid URL, no
				// space), so one download runs at a time; in any other state the intent is
				// ignored.
				if (status != 0 && status != 2 && status != 5 && status != 6 && status != 7)
					return START_NOT_STICKY;

				MainActivity.time_start = SystemClock.elapsedRealtime();
				Uri uri = Uri.parse(url);
				// A string without scheme or host, such as plain text shared by another app, ends
				// as status 6 with no request sent.
				if (uri.getScheme() == null || uri.getHost() == null) {
					Log.e(MainActivity.TAG_LOG, "Invalid url!");
					MainActivity.status = 6;
					progressUpdate(true);
				} else {
					// The directory name is the URL-encoded URL, which lets FindPartial decode it
					// back into the URL when offering a resume.
					temp_file_dir = MainActivity.temp_dir + "/" + Uri.encode(url);
					File fdirtmp = new File(temp_file_dir);

					file_name = uri.getLastPathSegment();
					if (file_name == null || file_name.equals(""))
						file_name = "unknown";

					size_done = 0;
					size_restarted = 0;
					segments.clear();

					// mkdir returns false when the directory already exists, so earlier range
					// files are loaded as done segments and only the gaps are fetched again.
					if (fdirtmp.mkdir() == false)
						MainActivity.LoadPartial(temp_file_dir);

					url_orig = url;
					status = 3;
					// Reset after LoadPartial so getSegment below sees an unknown size and returns
					// the first range [0, buffer_size-1]; the real size arrives with that
					// response's headers.
					size_total = 0;
					speed_curr = 0;
					mime_type = "";
					failed_mobile = 0;
					failed_main = 0;
					// A suspension left from the previous download is lifted; a disabled mode (0)
					// stays disabled.
					if (dual_mode == 2)
						dual_mode = 1;
					progressUpdate(true);

					if (show_notification && notification != null)
						startForeground(1, notification);
					// The first range is fetched directly on a new thread over the main interface
					// instead of through an ACTION_GETURL intent, and nthread is set to 1 for it.
					int nsegment = getSegment();
					Segment tmpSegment = segments.get(nsegment);
					getUrl(this, url, false, tmpSegment.start, tmpSegment.end, nsegment);
					nthread = 1;
					nthread_mobile = 0;
				}
			}

			if (intent.getAction().equals(".ACTION_GETURL_PARTIAL")) {
				// Progress counts only while a download is active (downloading, starting,
				// finishing or paused); the first bytes move status from starting to downloading.
				int partial_size = intent.getIntExtra("size", -1);

				if (partial_size > 0 && (MainActivity.status == 1 || MainActivity.status == 3 || MainActivity.status == 4 || MainActivity.status == 8)) {
					MainActivity.size_done += partial_size;
					if (MainActivity.status == 3)
						MainActivity.status = 1;
					// Any arriving data resets the failure counter, so MAX_FAILS limits failures
					// in a row rather than in total.
					fails = 0;

					progressUpdate(false);
				}
			}

			boolean doWork = false;
			int nsegment = -2;

			// Sent by the pause dialog after it set status to 0 (stop) or 1 (resume); resuming
			// restarts range launching through the shared doWork path below.
			if (intent.getAction().equals(".ACTION_RESUME")) {

				Log.d(MainActivity.TAG_LOG, status == 0 ? "Stopped!" : "Resuming");
				progressUpdate(true);

				if (status == 0) {
					stopForeground(false);
					MainActivity.notificationManager.cancel(1);
					return START_NOT_STICKY;
				}

				status = 3;
				speed_curr = 0;
				doWork = true;
				nsegment = getSegment();
			}

			boolean mobile = false;

			// A range request finished; end is start plus the bytes saved minus one, so an empty
			// result arrives as end = start - 1.
			if (intent.getAction().equals(".ACTION_GETURL_DONE")) {
				long start = intent.getLongExtra("start", -1);
				long end = intent.getLongExtra("end", -1);
				mobile = intent.getBooleanExtra("mobile", false);
				int ns = intent.getIntExtra("segment", -1);

				// Counters drop before any early return below, so they keep matching the requests
				// still running.
				nthread--;
				if (dual_mode > 0 && mobile && nthread_mobile > 0)
					nthread_mobile--;

				// Shown on every completion once the reported size reaches max_size; the request
				// itself got no data, because getInputStreamFromUrl returns null at that size.
				if (size_total >= max_size && MainActivity.notificationManager != null) {
					final CharSequence tickerText = getString(R.string.buy_text);
					final long when = System.currentTimeMillis();
					Notification notify = new Notification(R.drawable.icon, tickerText, when);
					notify.flags |= Notification.FLAG_AUTO_CANCEL;
					Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=it.dranovik.superdownload"));
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					notify.setLatestEventInfo(this, getString(R.string.buy_text_subj), getString(R.string.buy_text_mess), contentIntent);
					MainActivity.notificationManager.notify(101, notify);
				}

				// Runs only while the mode is 1: more mobile misses than mobile requests plus one,
				// or any miss on the main interfaces, switches the shown mode to suspended.
				if (dual_mode == 1 && (failed_mobile > nthread_mobile + 1 || failed_main > 0)) {
					Log.e(MainActivity.TAG_LOG, "Disabling dual mode because no dual interfaces");
					dual_mode = 2;
				}

				// Checks that need the first response: the size from its headers, and whether it
				// filled a whole chunk.
				if (start == 0) {
					final StatFs stat = new StatFs(MainActivity.download_dir);
					final double freeBytes = (double) stat.getAvailableBlocks() * stat.getBlockSize();

					// Twice the size must be free because the range files and the joined output
					// exist together until compaction deletes the temp directory; a 40 MiB file
					// needs more than 80 MiB free.
					if (MainActivity.size_total * 2 > freeBytes) {
						Log.e(MainActivity.TAG_LOG, "Not enough free space");
						MainActivity.status = 7;
					}
					// With no Content-Length, a first response that filled the whole buffer (end =
					// buffer_size - 1) may be cut off, so the download fails; a shorter one is
					// taken as the complete file.
					if (MainActivity.size_total == 0 && status != 0 && end >= buffer_size - 1) {
						Log.e(MainActivity.TAG_LOG, "No file size");
						MainActivity.status = 5;
					}
				}

				// Stopped or failed: the foreground state is released and the temp directory
				// deleted, so a stopped download cannot be resumed later.
				if (status == 0 || status == 5 || status == 7) {
					Log.d(MainActivity.TAG_LOG, status == 0 ? "Stopped!" : "Failed!");
					stopForeground(false);
					progressUpdate(true);

					if (status == 0)
						MainActivity.notificationManager.cancel(1);

					DeleteTemp(temp_file_dir);
					return START_NOT_STICKY;
				}

				// end - start is the byte count minus one, so any data gives zero or more. Current
				// speed is bytes per millisecond, shown as KB/s: 2,097,152 bytes over 1,000 ms
				// gives 2,097.15.
				if (end - start >= 0) {
					if (nthread > 0) {
						progressUpdate(true);

						speed_count++;
						if ((speed_count % (nthread + 1)) == nthread) {
							long i = SystemClock.elapsedRealtime();

							if (last_update > 0)
								speed_curr = (float) (size_done - last_size) / (i - last_update);
							if (speed_curr < 0)
								speed_curr = 0;

							last_update = i;
							last_size = size_done;
						}
					}
					// The range end shrinks to what actually arrived: a paused request that saved
					// 300 bytes from 1,048,576 ends at 1,048,875, and getSegment later requests
					// the rest as a new range.
					segments.get(ns).end = end;
					segments.get(ns).done = true;
				} else {
					// A range with no data is marked failed rather than removed, keeping indexes
					// stable; getSegment then treats its bytes as a gap and plans a new range for
					// them.
					segments.get(ns).failed = true;
					fails++;
					if (fails > MAX_FAILS) {
						status = 5;
						stopForeground(false);
						progressUpdate(true);
						return START_NOT_STICKY;
					}
				}

				// While paused, finished requests are recorded but no new ones start;
				// ACTION_RESUME restarts the launching.
				if (status == 8) {
					Log.d(MainActivity.TAG_LOG, "Paused");
					progressUpdate(true);
					return START_NOT_STICKY;
				}

				// Without a known size the first range is the whole file, so -2 sends it straight
				// to compaction.
				nsegment = size_total > 0 ? getSegment() : -2;
				doWork = true;
			}

			Segment tmpSegment = null;

			// After the first range of a sized file, with dual mode on, nthread is 0, so segment 1
			// goes out marked mobile. The loop then launches segments 2 and 3 with the finished
			// request's flag and breaks on MAX_SPAWNED_THREADS, leaving three requests. Later
			// completions each add up to two more, up to MAX_THREADS.
			if (intent.getAction().equals(".ACTION_GETURL_DONE") || doWork) {
				if (nsegment >= 0)
					tmpSegment = segments.get(nsegment);

				// When nothing is running, one extra range is sent marked mobile so both
				// interfaces take part; nthread_mobile counts it only while dual mode is not
				// disabled.
				if (nthread == 0 && nsegment > 0) {
					Intent nintent = new Intent(this, GetService.class);
					nintent.setAction(".ACTION_GETURL");
					nintent.putExtra("segment", nsegment);
					nintent.putExtra("url", url);
					nintent.putExtra("start", tmpSegment.start);
					nintent.putExtra("end", tmpSegment.end);
					nintent.putExtra("mobile", true);
					startService(nintent);
					nthread++;
					if (dual_mode > 0)
						nthread_mobile++;
					nsegment = getSegment();
					if(nsegment>0)
						tmpSegment = segments.get(nsegment);
				}

				int spawned = 0;
				// Each launch goes through an ACTION_GETURL intent, which this method handles by
				// starting the thread; the loop ends when getSegment returns -1 (every gap already
				// requested) or -2.
				while (nsegment >= 0) {

					Intent nintent = new Intent(this, GetService.class);
					nintent.setAction(".ACTION_GETURL");
					nintent.putExtra("segment", nsegment);
					nintent.putExtra("url", url);
					nintent.putExtra("start", tmpSegment.start);
					nintent.putExtra("end", tmpSegment.end);
					nintent.putExtra("mobile", mobile);
					startService(nintent);
					nthread++;
					if (dual_mode > 0 && mobile)
						nthread_mobile++;

					if (!multi_thread || nthread >= MAX_THREADS)
						break;
					if (spawned++ >= MAX_SPAWNED_THREADS)
						break;

					nsegment = getSegment();
					if(nsegment>0)
						tmpSegment = segments.get(nsegment);
				}

				// -2 means every range is done or failed; compaction runs on its own thread and
				// reports back with ACTION_FINISHED.
				if (nsegment == -1 || nsegment == -2) {
					Log.d(MainActivity.TAG_LOG, "Finishing");
				}

				if (nsegment == -2) {
					Log.d(MainActivity.TAG_LOG, "Compacting");
					MainActivity.status = 4;
					progressUpdate(true);
					compactSegments(this, url);
				}
			}

			// Sent by the compaction thread: a failure it recorded stays, anything else becomes
			// finished, and from Gingerbread on the file is registered with the system
			// DownloadManager so it appears in its list.
			if (intent.getAction().equals(".ACTION_FINISHED")) {
				if (status != 5)
					status = 2;
				stopForeground(false);
				progressUpdate(true);

				if (dmanager != null && status == 2) {
					Log.d(MainActivity.TAG_LOG, "Sending to download manager: " + file_down);
					try {
						MainActivity.dmanager.addCompletedDownload(file_name, file_name, true, mime_type, file_down, size_total, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Starts one range request on a new thread, with the range and mobile flag from the
			// launching intent.
			if (intent.getAction().equals(".ACTION_GETURL")) {
				long start = intent.getLongExtra("start", -1);
				long end = intent.getLongExtra("end", -1);
				mobile = intent.getBooleanExtra("mobile", false);
				int ns = intent.getIntExtra("segment", -1);
				getUrl(this, url, mobile, start, end, ns);
			}

			return START_NOT_STICKY;
		}

		// Adds the next segment to download and returns its index; returns -1 while
		// other segments are still pending and -2 once every segment is done.
		private static int getSegment() {
			int i, nsegment = -1;
			long start = 0, end = 0;

			// With size_total 0 nothing is scanned and the first range [0, buffer_size-1] is
			// always returned.
			if (size_total != 0) {
				boolean found = true;
				// Each offset inside a non-failed range jumps to that range's end and the
				// increment moves past it, so the walk stops at the first uncovered byte. With
				// size_total 3,000,000 and ranges [0,1048575] and [1048576,2097151], it stops at
				// 2,097,152; no range starts later, so end becomes 3,145,727, clamped to
				// 2,999,999.
				for (start = 0; start < size_total; start++) {
					found = false;
					for (i = 0; i < segments.size(); i++) {
						Segment tmpSegment = segments.get(i);
						if (!tmpSegment.failed && start >= tmpSegment.start && start <= tmpSegment.end) {
							start = tmpSegment.end;
							found = true;
							break;
						}
					}
					if (found == false)
						break;
				}

				// No gap left: any pending range gives -1, only done or failed ones give -2.
				if (found == true && size_total != 0) {
					boolean finished = true;
					for (i = 0; i < segments.size(); i++) {
						Segment tmpSegment = segments.get(i);
						if (tmpSegment.failed == true || tmpSegment.done == true)
							continue;
						finished = false;
						break;
					}

					return finished ? -2 : -1;
				} else {
					// The new range ends just before the nearest non-failed range that starts
					// after the gap, so it never overlaps saved data.
					for (i = 0; i < segments.size(); i++) {
						Segment tmpSegment = segments.get(i);
						if (tmpSegment.failed == false && tmpSegment.start > start && (end == 0 || tmpSegment.start <= end))
							end = tmpSegment.start - 1;
					}

					if (end == 0)
						end = start + buffer_size - 1;
					if (end >= size_total)
						end = size_total - 1;
				}
			} else
				end = buffer_size - 1;

			// The new range is appended, and its list position becomes its id.
			segments.add(new Segment(start, end));
			nsegment = segments.size() - 1;

			return nsegment;
		}

		/**
		 * The thread gets MIN_PRIORITY + 2, below the MIN_PRIORITY + 3 of the range threads.
		 */
		private static void compactSegments(Context context, String url) {
			Thread compactThread = new Thread(new CompactRunnable(context, url));
			compactThread.setPriority(Thread.MIN_PRIORITY + 2);
			compactThread.start();
		}

		static class CompactRunnable implements Runnable {
			private final Context context;
			private final String url;

			CompactRunnable(Context c, String u) {
				context = c;
				url = u;
			}

			@Override
			public void run() {
				// Sorting by start puts range files in file order; indexes no longer matter
				// because every request has finished.
				Collections.sort(segments, new segmentComparator());
				BufferedInputStream in = null;
				BufferedOutputStream out = null;
				try {
					// getFileName picks a name not yet used in the download directory.
					file_down = getFileName(file_name);
					out = new BufferedOutputStream(new FileOutputStream(file_down));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					status = 5;
				}
				if (out != null) {
					int count = 0;
					byte[] buffer = new byte[buffer_size];

					for (int i = 0; i < segments.size(); i++) {
						Segment tmpSegment = segments.get(i);

						// Failed ranges hold no data; the range planned for the same gap supplies
						// those bytes.
						if (tmpSegment.failed == true)
							continue;

						// Each range file is named by its start offset; it is read with one call
						// into the buffer and written out with the count that call returned.
						try {
							in = new BufferedInputStream(new FileInputStream(temp_file_dir + "/" + tmpSegment.start));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							status = 5;
							break;
						}

						try {
							count = in.read(buffer, 0, buffer_size);
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
							status = 5;
							break;
						}

						try {
							out.write(buffer, 0, count);
						} catch (IOException e) {
							e.printStackTrace();
							status = 5;
							break;
						}
					}

					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
						status = 5;
					}

					// On any error the partial output is removed and the range files kept; on
					// success the temp directory is deleted.
					if (status == 5)
						new File(file_down).delete();
					else
						DeleteTemp(temp_file_dir);
				}

				// Always sent, success or not, so the service leaves the finishing state.
				Intent nintent = new Intent(context, GetService.class);
				nintent.setAction(".ACTION_FINISHED");
				nintent.putExtra("url", url);
				context.startService(nintent);
			}
		}

		/**
		 * lockConnection is true only for mobile-marked requests while dual mode is not disabled;
		 * it both triggers forcing the mobile network and binds the socket to a mobile interface
		 * address.
		 */
		private static void getUrl(Context context, String url, boolean mobile, long start, long end, int ns) {
			boolean lockConnection = mobile && dual_mode > 0;
			Thread getThread = new Thread(new GetUrlRunnable(lockConnection, context, url, start, end, ns, mobile));
			getThread.setPriority(Thread.MIN_PRIORITY + 3);
			getThread.start();
		}

		static class GetUrlRunnable implements Runnable {
			private final boolean lockConnection;
			private final Context context;
			private final String url;
			private final long start;
			private final long end;
			private final int segment;
			private final boolean mobile;

			GetUrlRunnable(boolean l, Context c, String u, long s, long e, int seg, boolean m) {
				lockConnection = l;
				context = c;
				url = u;
				start = s;
				end = e;
				segment = seg;
				mobile = m;
			}

			@Override
			public void run() {
				byte new_string[] = new byte[0];

				// The mobile route is requested only while starting or downloading, so a request
				// launched just before a pause or stop skips that network setup.
				if (lockConnection) {
					if (status == 1 || status == 3)
						forceMobileConnectionForAddress(context, url);
				}

				try {
					new_string = getStringFromUrl(context, url, start, end, segment, lockConnection);
					// Data is saved only while the download is active; after a stop (status 0) the
					// bytes are dropped, while paused requests still save what they read.
					if (new_string.length > 0 && (status == 1 || status == 3 || status == 4 || status == 8)) {
						BufferedOutputStream out = null;
						try {
							// The file is named by the range's start offset, which LoadPartial and
							// compaction rely on.
							out = new BufferedOutputStream(new FileOutputStream(temp_file_dir + "/" + start));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							status = 5;
						}
						if (out != null) {
							try {
								out.write(new_string);
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
								status = 5;
								try {
									out.close();
								} catch (IOException e2) {
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Sent whether or not anything was saved, even after an exception, so the service
				// always decrements nthread; an empty result gives end = start - 1 and marks the
				// range failed.
				Intent nintent = new Intent(context, GetService.class);
				nintent.setAction(".ACTION_GETURL_DONE");
				nintent.putExtra("segment", segment);
				nintent.putExtra("url", url);
				nintent.putExtra("start", start);
				nintent.putExtra("end", start + new_string.length - 1);
				nintent.putExtra("mobile", mobile);
				context.startService(nintent);
			}
		}

		/**
		 * Reads one range into memory. The array holds end - start + 1 bytes, e.g. 1,048,576 for
		 * [1048576, 2097151], and filling stops when it is full, the stream ends, or status turns
		 * stopped or paused.
		 */
		private static byte[] getStringFromUrl(Context context, String pUrl, long start, long end, int segment, boolean mobile) {
			InputStream is = getInputStreamFromUrl(pUrl, start, end, segment, mobile);

			if (is == null) {
				Log.e(MainActivity.TAG_LOG, "Could not connect");
				// A connection failure before the size is known fails the whole download, because
				// no range can be planned without the size.
				if (size_total == 0 && status != 0)
					status = 5;
				return new byte[0];
			} else {
				byte bytes[] = new byte[(int) (end - start) + 1];

				int i = 0, j = 0, count = 0;

				try {
					while ((count = is.read(bytes, i, bytes.length - i)) > 0) {
						i += count;

						// j marks bytes already reported, so each byte is added to size_done once;
						// the 800 ms test uses time_update, which each progressUpdate refreshes.
						if (SystemClock.elapsedRealtime() - time_update > 800) {
							Intent nintent = new Intent(context, GetService.class);
							nintent.setAction(".ACTION_GETURL_PARTIAL");
							nintent.putExtra("url", pUrl);
							nintent.putExtra("size", i - j);
							context.startService(nintent);
							j = i;
						}

						if (status == 0 || status == 8)
							break;
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// Bytes read since the last report are sent at the end, so size_done ends up
				// counting every byte read.
				if (i > j) {
					Intent nintent = new Intent(context, GetService.class);
					nintent.setAction(".ACTION_GETURL_PARTIAL");
					nintent.putExtra("url", pUrl);
					nintent.putExtra("size", i - j);
					context.startService(nintent);
				}

				byte bytesExact[];
				// A short read returns a trimmed copy whose length the caller uses as the range's
				// real size.
				if (i == bytes.length) {
					return bytes;
				} else {
					bytesExact = new byte[i];
					System.arraycopy(bytes, 0, bytesExact, 0, i);
				}

				return bytesExact;
			}
		}

		/**
		 * Opens one HTTP/1.1 GET and returns its body stream, or null on any failure. Mobile
		 * requests use shorter timeouts: 3 s to connect and 3.5 s per read, against 5 s and 6 s.
		 */
		private static InputStream getInputStreamFromUrl(String url, long start, long end, int segment, boolean mobile) {
			InputStream content = null;
			try {
				final BasicHttpParams httpParams = new BasicHttpParams();
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				HttpConnectionParams.setConnectionTimeout(httpParams, mobile ? 3000 : 5000);
				HttpConnectionParams.setSoTimeout(httpParams, mobile ? 3500 : 6000);
				HttpConnectionParams.setTcpNoDelay(httpParams, false);
				HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
				// The bound local address picks the interface; with no address found the system
				// chooses the route, and the miss is counted for the dual-mode check.
				InetAddress addr = getAddressByType(mobile);
				if (addr != null)
					ConnRouteParams.setLocalAddress(httpParams, addr);
				final DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
				final HttpGet httpget = new HttpGet(url);

				// Only the first range, starting at 0, goes without a Range header, so its full
				// response is read up to the buffer size and its headers give size, name and type.
				if (start > 0)
					httpget.addHeader("Range", "bytes=" + start + "-" + end);

				final HttpResponse response = httpclient.execute(httpget);

				if (start == 0) {
					Header[] ha = response.getAllHeaders();
					for (int i = 0; i < ha.length; i++)
						Log.d(MainActivity.TAG_LOG, "Header found: " + ha[i].getName() + " value: " + ha[i].getValue());

					Header he = response.getFirstHeader("Content-Length");
					if (he != null) {
						// size_total is set from this header only; Long.valueOf throws on a
						// malformed value, and the outer catch then yields null.
						size_total = Long.valueOf(he.getValue());
						Log.d(MainActivity.TAG_LOG, "Got a file size from header: " + size_total);
					} else
						Log.e(MainActivity.TAG_LOG, "No content length header");

					he = response.getFirstHeader("Content-Disposition");
					if (he != null) {
						String value = he.getValue();
						// The file name is everything after the last '=' with quotes removed.
						int pos = value.lastIndexOf('=');
						if (pos != -1) {
							file_name = value.substring(pos + 1).replace("\"", "");
							Log.d(MainActivity.TAG_LOG, "Got file name from header: " + file_name);
						}
					}

					he = response.getFirstHeader("Content-Type");
					if (he != null) {
						mime_type = he.getValue();
						Log.d(MainActivity.TAG_LOG, "Got mime type from header: " + mime_type);
					}
				}

				// A size at or above max_size returns null, so the range counts as failed and
				// ACTION_GETURL_DONE shows its size notice.
				if (size_total >= max_size) {
					Log.e(MainActivity.TAG_LOG, "Size is bigger than maximum of " + max_size);
					content = null;
				} else if (response.getStatusLine().getStatusCode() != (start > 0 ? HttpStatus.SC_PARTIAL_CONTENT : HttpStatus.SC_OK)) {
					Log.e(MainActivity.TAG_LOG, "Unexpected answer: " + response.getStatusLine());
				} else {
					content = response.getEntity().getContent();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return content;
		}
	}

	/**
	 * Opens the system downloads list when the user taps a DownloadManager notification.
	 */
	class NotificationClickReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
				showHistory(context);
			}
		}
	}

	/**
	 * Any preference change rereads all settings.
	 */
	class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sp, final String key) {
			ReadPreferences();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The package name decides the size cap for the whole process.
		lite = this.getPackageName().contains("_lite");
		if (!lite)
			max_size = Long.MAX_VALUE;

		progress = findViewById(R.id.progress);
		no_files = findViewById(R.id.no_files);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		text_status = (TextView) findViewById(R.id.text_status);
		text_filename = (TextView) findViewById(R.id.text_filename);
		text_progress = (TextView) findViewById(R.id.text_progress);
		text_time = (TextView) findViewById(R.id.text_time);
		text_speed = (TextView) findViewById(R.id.text_speed);
		text_threads = (TextView) findViewById(R.id.text_threads);
		text_dual_mode = (TextView) findViewById(R.id.text_dual_mode);
		row_time = findViewById(R.id.row_time);
		row_threads = findViewById(R.id.row_threads);
		row_dual_mode = findViewById(R.id.row_dual_mode);
		text_expand = (TextView) findViewById(R.id.text_expand);
		ImageView image_bg = (ImageView) findViewById(R.id.image_bg);
		image_bg.setAlpha(65);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		ReadPreferences();

		// A restored activity passes null, so the intent that first launched it is not handled
		// again.
		onNewIntent(savedInstanceState == null ? getIntent() : null);

		// The notification and managers are static and created once, so a recreated activity
		// reuses the notification the service may already be showing.
		if (MainActivity.notification == null) {
			long when = System.currentTimeMillis();
			MainActivity.notification = new Notification(R.drawable.icon, "", when);
			MainActivity.notification.flags |= Notification.FLAG_ONGOING_EVENT;
			MainActivity.notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
			Intent notificationIntent = new Intent(this, MainActivity.class);
			MainActivity.notification.contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		if (MainActivity.notificationManager == null)
			MainActivity.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (!FROYO)
			MainActivity.dmanager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		// Registered once across activity instances; onDestroy unregisters it and clears the field
		// so the next onCreate registers again.
		if (!FROYO && receiver == null) {
			receiver = new NotificationClickReceiver();
			this.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * Restores the panel from the clear flag, then takes a URL from a share (EXTRA_TEXT) or view
	 * (data) intent. Intents relaunched from recent tasks are skipped, since they would carry the
	 * same URL again.
	 */
	@Override
	public void onNewIntent(Intent i) {
		super.onNewIntent(i);
		setIntent(i);
		progressVisibility(!clear);
		if (!clear)
			progressUpdate(false);

		String passedUrl = "";
		if (i != null
				&& ((i.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) && i.getAction() != null) {

			if (i.getAction().equals(Intent.ACTION_SEND) && i.hasExtra(Intent.EXTRA_TEXT))
				passedUrl = i.getStringExtra(Intent.EXTRA_TEXT);
			else if (i.getAction().equals(Intent.ACTION_VIEW))
				passedUrl = i.getDataString();
		}

		// With no URL and nothing running, a leftover temp directory is offered for resuming.
		if (status == 0 && (passedUrl == null || passedUrl.equals("")))
			FindPartial(this);

		if (passedUrl != null && passedUrl.equals("") == false) {
			// A URL is accepted only in the idle states that ACTION_START also checks; otherwise
			// the no_multi_file message is shown.
			if (status == 0 || status == 2 || status == 5 || status == 6 || status == 7) {
				Restart(this, passedUrl);
				// With notifications on, the activity moves to the back after starting and
				// progress continues in the notification.
				if (show_notification)
					this.moveTaskToBack(true);
			} else {
				AlertDialog.Builder builderError = new AlertDialog.Builder(this);
				builderError.setMessage(R.string.no_multi_file).setPositiveButton(android.R.string.yes, new CloseDialogListener());
				final AlertDialog dialogError = builderError.create();
				dialogError.show();
			}
		}
	}

	class CloseDialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Back only moves the task to the background, so the activity and its views stay alive during
	 * a download.
	 */
	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_add:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_add, (ViewGroup) findViewById(R.id.layout_root));
			builder.setView(layout);
			builder.setMessage(R.string.title_add).setPositiveButton(android.R.string.yes, new AddUrlListener(layout, this))
					.setNegativeButton(android.R.string.no, new DismissDialogListener());
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;

		case R.id.menu_history:
			showHistory(this);
			return true;

		case R.id.menu_settings:
			Intent intent = new Intent(this, Preferences.class);
			startActivity(intent);
			// A new listener is registered each time settings open, replacing the static
			// reference.
			listener = new PreferenceChangeListener();
			mPrefs.registerOnSharedPreferenceChangeListener(listener);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	class AddUrlListener implements DialogInterface.OnClickListener {
		private final View layout;
		private final Context context;

		AddUrlListener(View l, Context c) {
			layout = l;
			context = c;
		}

		@Override
		public void onClick(DialogInterface dialog, int id) {
			final EditText edit_url = (EditText) layout.findViewById(R.id.edit_url);
			final String newurl = edit_url.getText().toString().trim();
			Restart(context, newurl);
			setResult(RESULT_OK);
		}
	}

	class DismissDialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		}
	}

	/**
	 * Makes sure the download directory exists or can be created, creates the temp root, then
	 * sends ACTION_START; an empty URL does nothing, and the service decides whether to accept the
	 * request.
	 */
	public void Restart(Context context, final String newurl) {
		if (newurl.equals("") == false) {
			File dir = new File(download_dir);

			// mkdir fails both when the directory exists and when it cannot be made, so
			// isDirectory tells the two apart.
			if (dir.mkdir() == false && dir.isDirectory() == false) {
				AlertDialog.Builder builderError = new AlertDialog.Builder(this);
				builderError.setMessage(R.string.outdir_error).setPositiveButton(android.R.string.yes, new OutDirErrorListener());
				final AlertDialog dialogError = builderError.create();
				dialogError.show();
			} else {
				File fdirtmp = new File(temp_dir);
				fdirtmp.mkdir();

				Intent intent = new Intent(context, GetService.class);
				intent.setAction(".ACTION_START");
				intent.putExtra("url", newurl);
				context.startService(intent);
			}
		}
	}

	class OutDirErrorListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		}
	}

	class FroyoWarningListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		}
	}

	public void froyoWarning(Context context) {
		AlertDialog.Builder builderError = new AlertDialog.Builder(context);
		builderError.setMessage(R.string.need_gingerbread).setPositiveButton(android.R.string.yes, new FroyoWarningListener());
		final AlertDialog dialogError = builderError.create();
		dialogError.show();
	}

	/**
	 * Below Gingerbread only the warning dialog appears; otherwise the system downloads screen
	 * opens in a new task.
	 */
	public void showHistory(Context context) {
		if (FROYO)
			froyoWarning(context);
		else {
			Intent intent;
			intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	/**
	 * Shows the progress panel or the empty view, never both, and records the choice in clear.
	 */
	public static void progressVisibility(boolean t) {
		if (progress != null)
			progress.setVisibility(t ? View.VISIBLE : View.GONE);
		if (no_files != null)
			no_files.setVisibility(t ? View.GONE : View.VISIBLE);
		clear = !t;
	}

	/**
	 * Hides the panel and cancels notification id 1.
	 */
	public void clear() {
		progressVisibility(false);
		notificationManager.cancel(1);
	}

	/**
	 * Toggles the time, threads and dual-mode rows together and the expand marker text.
	 */
	public void expandClicked(View v) {
		if (row_time.getVisibility() == View.GONE) {
			row_time.setVisibility(View.VISIBLE);
			row_threads.setVisibility(View.VISIBLE);
			row_dual_mode.setVisibility(View.VISIBLE);
			text_expand.setText("[ - ]");
		} else {
			row_time.setVisibility(View.GONE);
			row_threads.setVisibility(View.GONE);
			row_dual_mode.setVisibility(View.GONE);
			text_expand.setText("[ + ]");
		}
	}

	/**
	 * which is the position in the item array that progressClicked chose for the current status;
	 * the branches below give each position its meaning.
	 */
	class ProgressChoiceListener implements DialogInterface.OnClickListener {
		private final Context context;

		ProgressChoiceListener(Context c) {
			context = c;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {

			setResult(RESULT_OK);

			// Finished: 0 opens the file, 1 downloads the same URL again, 2 hands it to the system
			// downloader, anything else clears the panel.
			if (status == 2) {
				if (which == 0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri data = Uri.fromFile(new File(file_down));
					// Without a server-sent type, the type is looked up from the file extension
					// through MimeTypeMap.
					if (mime_type == null || mime_type.length() == 0) {
						String extension = MimeTypeMap.getFileExtensionFromUrl(data.toString());
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						mime_type = mime.getMimeTypeFromExtension(extension);
					}
					intent.setDataAndType(data, mime_type);
					context.startActivity(Intent.createChooser(intent, ""));
				} else if (which == 1) {
					Restart(context, url_orig);
				} else if (which == 2) {
					SendToAndroidDownloader(context, url_orig);
				} else {
					clear();
				}
			} else if (status == 1 || status == 3 || status == 4) {
				// Stop (0) or pause (8) only changes status; running requests see it in their read
				// loops and report back as usual.
				if (which == 0) {
					status = 0;
				} else {
					status = 8;
				}
			} else if (status == 8) {
				// From pause, 0 stops and anything else resumes, and either way ACTION_RESUME lets
				// the service act on the new status.
				if (which == 0) {
					status = 0;
				} else {
					status = 1;
				}
				Intent intent = new Intent(context, GetService.class);
				intent.setAction(".ACTION_RESUME");
				intent.putExtra("url", url_orig);
				startService(intent);
			} else {
				if (which == 0) {
					Restart(context, url_orig);
				} else if (which == 1) {
					SendToAndroidDownloader(context, url_orig);
				} else {
					clear();
				}
			}
		}
	}

	/**
	 * Chooses which item array to show from the current status; starting, downloading and
	 * finishing share one list.
	 */
	public void progressClicked(final View v) {
		int nitems;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (status) {
		case 0:
			nitems = R.array.choice_other;
			break;
		case 1:
		case 3:
		case 4:
			nitems = R.array.choice_downloading;
			break;
		case 8:
			nitems = R.array.choice_paused;
			break;
		case 2:
			nitems = R.array.choice_finished;
			break;
		default:
			nitems = R.array.choice_other;
		}

		builder.setItems(nitems, new ProgressChoiceListener(this));
		builder.create().show();
	}

	/**
	 * Hands the URL to the system DownloadManager as a new request; below Gingerbread only the
	 * warning appears.
	 */
	void SendToAndroidDownloader(Context context, String downUrl) {
		if (downUrl.equals("") == false) {
			if (FROYO)
				froyoWarning(context);
			else {
				Uri uri = Uri.parse(downUrl);
				final DownloadManager.Request request = new DownloadManager.Request(uri);
				MainActivity.dmanager.enqueue(request);
			}

		}
	}

	/**
	 * Writes the default download directory into preferences when none is stored, then copies
	 * every setting into the static fields used by the service.
	 */
	private void ReadPreferences() {
		if (mPrefs != null) {
			Log.d(MainActivity.TAG_LOG, "Reading preferences");
			if (mPrefs.getString("download_dir", "").equals("")) {
				final SharedPreferences.Editor edit = mPrefs.edit();
				edit.putString("download_dir", DIR_DOWN);
				edit.commit();
			}

			MainActivity.dual_mode = mPrefs.getBoolean("dual_mode", true) ? 1 : 0;
			MainActivity.multi_thread = mPrefs.getBoolean("multi_thread", true);
			MainActivity.big_chunks = mPrefs.getBoolean("big_chunks", true);
			MainActivity.show_notification = mPrefs.getBoolean("show_notification", true);
			MainActivity.download_dir = mPrefs.getString("download_dir", DIR_DOWN);
			MainActivity.temp_dir = MainActivity.download_dir + "/" + MainActivity.DIR_TEMP;
		}

		// Applied even without preferences; with big chunks off, each range and buffer is
		// 1,048,576 / 3 = 349,525 bytes.
		MainActivity.buffer_size = MainActivity.big_chunks ? BUFFER_SIZE : BUFFER_SIZE / 3;
	}

	/**
	 * Formats seconds as [h:]mm:ss; 3725 gives 1:02:05 and 65 gives 01:05.
	 */
	private static String formatTime(long t) {
		return (t / 3600 > 0 ? Long.toString(t / 3600) + ":" : "") + (t / 60 % 60 < 10 ? "0" : "") + Long.toString(t / 60 % 60) + ":" + (t % 60 < 10 ? "0" : "")
				+ Long.toString(t % 60);
	}

	/**
	 * Brings up the high-priority mobile network and routes the URL's host over it, so requests
	 * bound to a mobile address can reach the server. Returns true at once when that network is
	 * already connected or connecting.
	 */
	private static boolean forceMobileConnectionForAddress(Context context, String address) {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager == null) {
			Log.e(TAG_LOG, "ConnectivityManager is null, cannot try to force a mobile connection");
			return false;
		}

		if (!ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_MOBILE_HIPRI)) {
			Log.e(TAG_LOG, "Invalid network type");
			return false;
		}

		NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
		if (mobileNetwork == null) {
			Log.e(TAG_LOG, "Network type not supported");
			return false;
		}

		NetworkInfo.State mobileState = mobileNetwork.getState();
		Log.d(TAG_LOG, "network state: " + mobileState);
		if (mobileState.compareTo(NetworkInfo.State.CONNECTED) == 0 || mobileState.compareTo(NetworkInfo.State.CONNECTING) == 0) {
			return true;
		}

		// -1 is an error; 0 is taken as needing no further setup, so the host route step is
		// skipped after setRouting.
		final int result = connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
		if (-1 == result) {
			Log.e(TAG_LOG, "Wrong result of startUsingNetworkFeature");
			return false;
		}

		// The main interface's policy route is set before the wait, so traffic from its address
		// keeps its own gateway once mobile comes up.
		setRouting(context);

		if (result == 0) {
			Log.d(TAG_LOG, "No need to perform additional network settings");
			return true;
		}

		// requestRouteToHost takes an IPv4 address packed into an int by lookupHost.
		final int hostAddress = lookupHost(Uri.parse(address).getHost());
		if (-1 == hostAddress) {
			Log.e(TAG_LOG, "Wrong host address transformation, result was -1");
			return false;
		}

		// wait up to 15 seconds for the mobile connection to come up
		try {
			for (int counter = 0; counter < 30; counter++) {
				NetworkInfo.State state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
				if (state.compareTo(NetworkInfo.State.CONNECTED) == 0)
					break;
				Thread.sleep(500);
			}
		} catch (InterruptedException e) {
			// try the route anyway
		}

		final boolean routed = connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, hostAddress);
		if (!routed) {
			Log.e(TAG_LOG, "Wrong requestRouteToHost result: expected true, but was false");
		}
		return routed;
	}

	private static int lookupHost(String hostname) {
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			return -1;
		}
		byte[] addrBytes;
		int addr;
		addrBytes = inetAddress.getAddress();
		addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16) | ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);
		return addr;
	}

	/**
	 * Returns the first non-loopback IPv4 address of the named interface, or null when the
	 * interface is missing or has none.
	 */
	private static InetAddress getAddressByName(String name) {
		try {
			NetworkInterface ni = NetworkInterface.getByName(name);
			if (ni != null) {
				Enumeration<InetAddress> ias = ni.getInetAddresses();
				while (ias.hasMoreElements()) {
					InetAddress ia = ias.nextElement();
					if (!ia.isLoopbackAddress() && ia instanceof Inet4Address) {
						Log.d(TAG_LOG, "Found address for interface " + name + ": " + ia.getHostAddress().toString());
						return ia;
					}
				}
			}
		} catch (SocketException e) {
			Log.e(TAG_LOG, e.toString());
		}
		return null;
	}

	/**
	 * Tries the listed interface names in order and returns the first address found; a miss
	 * increments failed_mobile or failed_main and a hit resets it, which feeds the dual-mode
	 * check.
	 */
	private static InetAddress getAddressByType(boolean mobile) {
		String interfaces_mobile[] = { "uwbr0", "rmnet0", "cdma_rmnet0", "rmnet_usb0", "ppp0", "p2p0" };
		String interfaces_main[] = { "wlan0", "eth0" };
		String interfaces[] = mobile ? interfaces_mobile : interfaces_main;

		InetAddress ia = null;
		for (String s : interfaces) {
			Log.d(TAG_LOG, "Probing interface " + s);
			ia = getAddressByName(s);
			if (ia != null)
				break;
		}
		if (ia == null) {
			Log.e(TAG_LOG, "No address found for " + (mobile ? "mobile" : "main") + " interface");
			if (mobile == true)
				failed_mobile++;
			else
				failed_main++;
		} else {
			if (mobile == true)
				failed_mobile = 0;
			else
				failed_main = 0;
		}
		return ia;
	}

	/**
	 * Returns the DHCP gateway of the WLAN connection as a dotted string.
	 */
	private static String getGateway(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return intToIp(wm.getDhcpInfo().gateway);
	}

	/**
	 * Reverse of lookupHost's packing: the low byte is the first octet, so 0x010200C0 becomes
	 * 192.0.2.1.
	 */
	private static String intToIp(int i) {

		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}

	/**
	 * Adds a policy rule sending traffic from the main interface's address through its DHCP
	 * gateway via routing table 2511. It lists rules and the table with sh first and runs the su
	 * commands only when the rule or route is missing; with no address it does nothing.
	 */
	private static void setRouting(Context context) {
		final InetAddress adrr = getAddressByType(false);
		if (adrr == null)
			return;

		final String addr = adrr.getHostAddress().toString();
		final String gw = getGateway(context);

		final String rule = " from " + addr + " tab 2511 priority 100";
		final String route = " default via " + gw + " dev wlan0 tab 2511";

		final String cmd1 = "ip rule list;ip route list table 2511";
		String ret = "";
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(new String[] { "sh", "-c", cmd1 });

			InputStream in = process.getInputStream();
			byte[] buffer = new byte[512];
			int offset = 0;
			int bytesRead = 0;
			while (true) {
				// Only the first 512 bytes of the listing are read; a rule beyond them looks
				// missing and the su commands run again.
				bytesRead = in.read(buffer, offset, buffer.length - offset);
				if (bytesRead > 0)
					offset += bytesRead;
				else
					break;
			}
			ret = new String(buffer, 0, offset);
		} catch (IOException e){
			e.printStackTrace();
		} finally {
			process.destroy();
		}

		if (ret.contains("from " + addr) && ret.contains("via " + gw))
			Log.d(TAG_LOG, "No need to run su command");
		else {
			// Deleting before adding keeps a single copy of the rule when this runs repeatedly.
			final String cmd2 = "ip rule del" + rule + ";ip rule add" + rule + ";ip route flush table 2511;ip route add" + route ;

			try {
				final Process exec = Runtime.getRuntime().exec(new String[] { "su", "-c", cmd2 });
				exec.waitFor();
			} catch (Exception e) {
				Log.e(TAG_LOG, "Could not run su commands", e);
			}
		}
	}

	/**
	 * Rebuilds done segments from range files named by their start offset, each spanning its file
	 * length: a 300-byte file named 1048576 becomes [1048576, 1048875]. The file at offset 0 is
	 * skipped because the first range is always fetched again to read the headers; size_restarted
	 * records the loaded bytes.
	 */
	static void LoadPartial(String directory) {
		File fdir = new File(directory);
		Log.d(MainActivity.TAG_LOG, "LoadPartial started on " + directory);

		if (fdir != null) {
			File[] files = fdir.listFiles();

			for (int i = 0; files != null && i < files.length; i++) {
				File file = files[i];
				long segmentFrom = Long.parseLong(file.getName());
				Log.d(MainActivity.TAG_LOG, "New segment: starts at " + segmentFrom);
				if (segmentFrom != 0) {
					long segmentSize = file.length();
					Log.d(MainActivity.TAG_LOG, "size: " + segmentSize);
					Segment tmpSegment = new Segment(segmentFrom, segmentFrom + segmentSize - 1);
					tmpSegment.done = true;
					MainActivity.segments.add(tmpSegment);
					MainActivity.size_done += segmentSize;
				}
			}
		}

		MainActivity.size_restarted = MainActivity.size_done;
	}

	/**
	 * Declining the resume deletes the leftover temp directory.
	 */
	class DeletePartialListener implements DialogInterface.OnClickListener {
		private final String fpath;

		DeletePartialListener(String p) {
			fpath = p;
		}

		@Override
		public void onClick(DialogInterface dialog, int id) {
			DeleteTemp(fpath);
			dialog.cancel();
		}
	}

	/**
	 * Restarts the decoded URL; since its temp directory exists, ACTION_START loads the saved
	 * ranges.
	 */
	class RestartPartialListener implements DialogInterface.OnClickListener {
		private final String fname;
		private final Context context;

		RestartPartialListener(Context c, String f) {
			context = c;
			fname = f;
		}

		@Override
		public void onClick(DialogInterface dialog, int id) {
			Restart(context, fname);
			dialog.cancel();
		}
	}

	/**
	 * Only the first subdirectory found in the temp root is offered; its name decodes back to the
	 * URL it was created for.
	 */
	void FindPartial(final Context context) {
		String fpath = null;
		String fname = null;

		final File dir = new File(temp_dir);
		if (dir.exists()) {
			final File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					fname = file.getName();
					fpath = file.toString();
					break;
				}
			}
		}

		if (fname != null && !fname.equals("")) {
			fname = Uri.decode(fname);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(String.format(getResources().getString(R.string.partial_found), fname))
					.setPositiveButton(android.R.string.yes, new RestartPartialListener(context, fname))
					.setNegativeButton(android.R.string.no, new DeletePartialListener(fpath));
			final AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Files are deleted before the directory because File.delete removes only empty directories.
	 */
	static void DeleteTemp(String fpath) {
		File fdir = new File(fpath);
		if (fdir.exists()) {
			File[] files = fdir.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				file.delete();
			}
			fdir.delete();
		}
	}

	/**
	 * Strips any directory part, maps empty, "." and ".." to "unknown", and numbers the name
	 * before its last extension until no file of that name exists; with movie.tar.gz present the
	 * result is movie.tar (1).gz.
	 */
	private static String getFileName(String f) {
		String first;
		String last;
		int i = 0;

		f = new File(f).getName();
		if (f.length() == 0 || f.equals(".") || f.equals(".."))
			f = "unknown";

		int firstRemoved = f.lastIndexOf(".");
		if (firstRemoved != -1) {
			last = f.substring(firstRemoved + 1);
			first = f.substring(0, firstRemoved);
		} else {
			last = "";
			first = f;
		}

		while (new File(download_dir + "/" + first + (i > 0 ? " (" + i + ")" : "") + (last.length() > 0 ? "." + last : "")).exists())
			i++;

		return download_dir + "/" + first + (i > 0 ? " (" + i + ")" : "") + (last.length() > 0 ? "." + last : "");
	}

	/**
	 * Refreshes the panel on every call and the notification only when forced, deriving percent,
	 * speeds and time left from the shared counters.
	 */
	private static void progressUpdate(boolean forceNotification) {
		String progressMessage = "";
		int percent = 0;
		String[] statusText = { "Stopped", "Downloading", "Finished", "Starting", "Finishing", "Failed", "Invalid URL", "Not enough free space", "Paused" };
		int[] statusColor = { Color.YELLOW, Color.CYAN, Color.GREEN, Color.CYAN, Color.CYAN, Color.RED, Color.RED, Color.RED, 0xFF666666 };

		String[] dualModeText = { "Disabled", "Enabled", "Suspended" };

		// Also the timestamp worker threads use to throttle partial reports.
		time_update = SystemClock.elapsedRealtime();

		// Starting and invalid-URL states reveal the panel so the outcome of a new request is
		// visible.
		if (status == 3 || status == 6)
			progressVisibility(true);

		if (text_filename != null) {
			// One millisecond is added so the average speed never divides by zero at the start.
			final long time_elapsed = time_update - time_start + 1;
			// size is clamped to size_total; with an unknown size both are 0, the float division
			// gives NaN, and Math.round turns it into 0 percent.
			long size = size_done > size_total ? size_total : size_done;
			final float speed_average = (float) (size_done - size_restarted) / time_elapsed;
			// time_left is in seconds and shown only between 0 and 100,000; a zero average makes
			// it infinite, which the cast turns into Long.MAX_VALUE, so it is hidden.
			final long time_left = (long) ((size_total - size) / speed_average / 1000);
			percent = Math.round((float) size / size_total * 100);

			// A negative count is shown as zero main threads.
			int nt = nthread - nthread_mobile + 1;
			int nt_main = nt < 0 ? 0 : nt;

			progressMessage = statusText[status] + ": " + file_name;
			text_status.setText(statusText[status]);
			text_status.setTextColor(statusColor[status]);
			text_filename.setText(file_name);
			text_progress.setText(size / 1024 + "/" + size_total / 1024 + " KB, " + percent + "%");
			final String timeMessage = formatTime(time_elapsed / 1000) + " elapsed";
			text_time.setText(time_left > 0 && time_left < 100000 ? timeMessage + ", " + formatTime(time_left) + " left" : timeMessage);
			text_speed.setText(formatterSpeed.format(speed_curr) + " KB/s curr, " + formatterSpeed.format(speed_average) + " KB/s avg");
			text_threads.setText(nt_main + " main, " + nthread_mobile + " mobile");
			text_dual_mode.setText(dualModeText[dual_mode]);

		}

		if (progressBar != null)
			if (status == 4)
				progressBar.setIndeterminate(true);
			else {
				progressBar.setIndeterminate(false);
				progressBar.setProgress(percent);
			}

		if (forceNotification && notificationManager != null) {
			if (!show_notification)
				notificationManager.cancel(1);
			else {
				notification.contentView.setTextViewText(R.id.notification_progress_text, progressMessage);
				notification.contentView.setTextColor(R.id.notification_progress_text, statusColor[status]);
				notification.tickerText = null;
				// Terminal states make the notification dismissable, hide its bar from Gingerbread
				// on, and set a finished or failed ticker.
				if (status == 0 || status == 2 || status == 5 || status == 6 || status == 7) {
					if (!FROYO)
						notification.contentView.setViewVisibility(R.id.notification_progress_bar, View.GONE);
					notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					if (status == 2)
						notification.tickerText = "Download finished!";
					if (status == 5 || status == 6 || status == 7)
						notification.tickerText = "Download failed!";
				} else {
					// Active states keep the notification ongoing with the bar at the current
					// percent; starting re-shows the bar, and pausing sets its own ticker.
					notification.contentView.setProgressBar(R.id.notification_progress_bar, 100, percent, false);
					notification.flags |= Notification.FLAG_ONGOING_EVENT;
					notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
					if (status == 3) {
						if (!FROYO)
							notification.contentView.setViewVisibility(R.id.notification_progress_bar, View.VISIBLE);
						notification.tickerText = "Download started!";
					}
					if (status == 8) {
						notification.tickerText = "Download paused";
					}
				}
				notificationManager.notify(1, notification);
			}
		}
	}

}
