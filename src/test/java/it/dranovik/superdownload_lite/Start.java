/*
 * Runs the app on one real link outside any test. The link and folder come from system properties,
 * and Host reports the folder's actual usable space. Until the download ends or the "seconds"
 * property (default 600) runs out, the screen's status lines are printed whenever they change. At
 * the end, the saved path and its size are printed if the download finished.
 */
package it.dranovik.superdownload_lite;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: mvn -q test -Dtest=Start -Durl=LINK [-Ddir=FOLDER]. MainActivity gets the link
 * as a browser hands it over; Host plays the rest of the host's part. Prints the screen's lines as they
 * change until the download ends, then the file written.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		File dir = new File(System.getProperty("dir", "target/downloads")).getAbsoluteFile();
		dir.mkdirs();
		Host host = new Host(dir, dir.getUsableSpace());
		host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url", ""))));
		// A one-element array lets the lambda keep the last printed line between steps.
		final String[] last = { "" };
		host.runUntil(Host::ended, Long.getLong("seconds", 600) * 1000, () -> {
			String lines = "";
			for (TextView t : new TextView[] { MainActivity.text_status, MainActivity.text_filename, MainActivity.text_progress,
					MainActivity.text_speed, MainActivity.text_time, MainActivity.text_threads, MainActivity.text_dual_mode })
				lines += t.getText() + (t == MainActivity.text_dual_mode ? "" : " | ");
			// The step runs every 10 ms or so, so only changes are printed.
			if (!lines.equals(last[0]))
				System.out.println(last[0] = lines);
		});
		// Status 2 means finished, so file_down names a complete file.
		if (MainActivity.status == 2)
			System.out.println("Saved " + MainActivity.file_down + " (" + new File(MainActivity.file_down).length() + " bytes)");
	}
}
