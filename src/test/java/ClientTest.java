import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Starts the client as its own process, since it calls System.exit, with relay.example pointed
 * at this machine; the test plays the relay on port 9449. The client's tunnel is then in its
 * loopback case, so its multicast stays on the loopback interface.
 */
public class ClientTest
{
	private Process client;

	@AfterEach
	void endClient()
	{
		// Runs after every test, including a failed one, so no client process outlives it.
		client.destroyForcibly();
	}

	@Test
	void connectsAndAsksForItsGroup() throws Exception
	{
		try (ServerSocket relay = relay(); Socket s = startAndAccept(relay))
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			// The first line the client sends is its three arguments joined by colons.
			assertEquals("234.235.236.238:2310:1", in.readLine());
			// Through the handle, which leaves the output readable.
			client.toHandle().destroy();
			client.waitFor();
			String output = new String(client.getInputStream().readAllBytes());
			assertTrue(output.contains("CONNECTED TO: relay.example - ON PORT: 9449"), output);
		}
	}

	@Test
	void stopsWhenTheRelayClosesTheConnection() throws Exception
	{
		try (ServerSocket relay = relay(); Socket s = startAndAccept(relay))
		{
			new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
		// This is checked after the try block, once the relay's socket is closed, because the
		// close is what makes the client stop.
		assertTrue(exitOutput().contains("STOPPING TUNNEL"));
	}

	@Test
	void exitsWhenNoRelayListens() throws Exception
	{
		startClient();
		// Nothing listens on 9449 in this test, so the client's connection is refused.
		assertTrue(exitOutput().contains("COULD NOT CONNECT"));
	}

	private static ServerSocket relay() throws Exception
	{
		ServerSocket relay = new ServerSocket(9449, 50, InetAddress.getLoopbackAddress());
		// If the client never connects, accept fails after ten seconds instead of hanging the
		// test.
		relay.setSoTimeout(10000);
		return relay;
	}

	private Socket startAndAccept(ServerSocket relay) throws Exception
	{
		startClient();
		return relay.accept();
	}

	private void startClient() throws Exception
	{
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// The hosts file makes relay.example resolve to this machine. Merging stderr into stdout
		// lets the checks see the client's error messages too.
		client = new ProcessBuilder(java, "-Djdk.net.hosts.file=stubs/hosts", "-cp", "target/classes",
			"Client", "234.235.236.238", "2310", "1").redirectErrorStream(true).start();
	}

	/**
	 * Waits for the client to exit on its own, with 1, and returns what it printed.
	 */
	private String exitOutput() throws Exception
	{
		assertTrue(client.waitFor(10, TimeUnit.SECONDS), "the client still runs");
		String output = new String(client.getInputStream().readAllBytes());
		assertEquals(1, client.exitValue(), output);
		return output;
	}
}
