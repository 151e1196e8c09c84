/*
 * Serves one fixed body over HTTP on a free local port, honouring "Range: bytes=a-b" so the app
 * can fetch it in pieces. Tests change the volatile fields while the handler threads run, to make
 * the server fail, slow down, name the file or misstate its size. Each Range header received is
 * recorded in order, with "null" where none was sent.
 */
package it.dranovik.superdownload_lite;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An HTTP server on 127.0.0.1 that serves one file and honours "Range: bytes=a-b", for the tests; or, with answer
 * set, answers that status with the whole body to every request; with advertised below 0 it sends no length.
 */
class RangeServer {
	volatile byte[] body = new byte[2600000];
	final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	volatile long advertised = 0;
	volatile int answer = 0;
	volatile String disposition = null;
	volatile int delay = 0;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final HttpServer server;

	RangeServer() throws IOException {
		// A fixed seed gives the same 2600000 bytes on every run.
		new Random(7).nextBytes(body);
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(pool);
		server.createContext("/", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			ranges.add(String.valueOf(range));
			byte[] data = body;
			int from = 0, to = data.length - 1;
			// With answer set the range is ignored, and the whole body goes out under that status.
			if (range != null && answer == 0) {
				String[] p = range.substring("bytes=".length()).split("-");
				from = Integer.parseInt(p[0]);
				// The end is clipped to the body: "bytes=2097152-3145727" becomes 2097152-2599999,
				// which is 502848 bytes.
				to = Math.min(Integer.parseInt(p[1]), to);
			}
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			if (disposition != null)
				ex.getResponseHeaders().set("Content-Disposition", disposition);
			try (OutputStream out = ex.getResponseBody()) {
				// advertised below 0 becomes length 0, which the JDK server sends chunked with no
				// Content-Length. Above 0, that size is announced but the loop writes nothing.
				ex.sendResponseHeaders(answer != 0 ? answer : range == null ? 200 : 206, advertised != 0 ? Math.max(advertised, 0) : to - from + 1);
				for (int i = from; advertised <= 0 && i <= to; i += 16384) {
					out.write(data, i, Math.min(16384, to - i + 1));
					Thread.sleep(delay);
				}
			} catch (IOException | InterruptedException e) {
				// the app read what it wanted and left
			}
		});
		server.start();
	}

	String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/**
	 * Shutting the pool down interrupts handlers still sleeping between writes, and the catch
	 * above takes the interruption.
	 */
	void stop() {
		server.stop(0);
		pool.shutdownNow();
	}
}
