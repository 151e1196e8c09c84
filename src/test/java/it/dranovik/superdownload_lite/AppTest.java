/*
 * Gives each test a fresh Range server with its body, an empty Download folder, and a Host
 * reporting 1 GiB free there. After each test it waits for the download threads to end, up to 10
 * seconds, and then stops the server.
 */
package it.dranovik.superdownload_lite;

import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What every test of the app sets up: a Range server on this machine, a download folder, and the host. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	RangeServer server;
	Host host;
	File dir;
	String url;

	@Before
	public void setUpHost() throws Exception {
		server = new RangeServer();
		dir = tmp.newFolder("Download");
		// 1L << 30 bytes is 1 GiB, far more than the 2600000-byte body, so free space only runs
		// short in tests that register their own figures.
		host = new Host(dir, 1L << 30);
		url = server.url("file.bin");
	}

	/** Lets the download threads still running end before the server goes. */
	@After
	public void tearDown() throws Exception {
		host.runUntil(() -> MainActivity.nthread <= 0, 10000, null);
		server.stop();
	}
}
