package ie.velvinor.delphinus;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.locks.LockSupport;

import stubs.ftp.StubFtpServer;
import stubs.server.StubServer;

/**
 * Starts the server stand-ins on the ports the app's URL strings name (8089 for REST, 21 for FTP). Each Robolectric
 * sandbox loads its own copy of this class, so the one running is recorded JVM-wide and a sandbox that doesn't own it
 * stops it and starts its own.
 */
public final class TestServers {

	public static final int PORT = 8089;

	private static final String RUNNING = "jalmeria.test.servers";

	private static StubServer server;

	private TestServers() {
	}

	public static synchronized StubServer start() {
		Properties jvm = System.getProperties();
		Object[] running = (Object[]) jvm.get(RUNNING);
		if (server == null || running == null || running[0] != server) {
			try {
				if (running != null) {
					running[0].getClass().getMethod("stop").invoke(running[0]);
					((Class<?>) running[1]).getMethod("stop").invoke(null);
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			long deadline = System.currentTimeMillis() + 15000;
			server = null;
			while (server == null) {
				StubServer started = null;
				try {
					started = StubServer.start(PORT);
					StubFtpServer.start(21);
					server = started;
				} catch (IOException e) {
					// A port another sandbox has just let go may not be free yet: undo this try and try again.
					if (started != null) {
						started.stop();
					}
					StubFtpServer.stop();
					if (System.currentTimeMillis() > deadline) {
						throw new IllegalStateException("port " + PORT + " or 21 is taken: " + e, e);
					}
					LockSupport.parkNanos(200000000L);
				}
			}
			jvm.put(RUNNING, new Object[] {server, StubFtpServer.class});
		}
		return server;
	}
}
