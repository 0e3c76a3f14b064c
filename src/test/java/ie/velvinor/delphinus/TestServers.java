package ie.velvinor.delphinus;

import java.io.IOException;
import java.net.BindException;

import stubs.ftp.StubFtpServer;
import stubs.server.StubServer;

/** Starts the server stand-ins once on the ports the app's URL strings name (8089 for REST, 21 for FTP). */
public final class TestServers {

	public static final int PORT = 8089;

	private static StubServer server;

	private TestServers() {
	}

	public static synchronized StubServer start() {
		if (server == null) {
			try {
				server = StubServer.start(PORT);
				StubFtpServer.start(21);
			} catch (BindException e) {
				throw new IllegalStateException("port " + PORT + " or 21 is taken", e);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}
}
