import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Builds the tunnel as the client does when the relay is this machine (dAddress equal to
 * addressServer), so its multicast, and the test's own, stays on the loopback interface.
 */
public class TunnelTest
{
	private static final String GROUP = "234.235.236.239";

	@Test
	void bridgesBothWaysWithoutForwardingItsEcho() throws Exception
	{
		InetAddress localhost = InetAddress.getByName("localhost");
		InetAddress group = InetAddress.getByName(GROUP);
		// The tunnel links group port 2320 with port 2321 on localhost. The other test uses its
		// own pair, so the two tests never share a port.
		Tunnel t = new Tunnel(GROUP, "2320", "1", "localhost", "2321", "localhost", true);
		// Bound to the group's port, so it also gets what the tunnel sends to the group.
		try (MulticastSocket ms = new MulticastSocket(2320); DatagramSocket ds = new DatagramSocket())
		{
			// Loopback before the join and the sends, as the tunnel does.
			ms.setInterface(localhost);
			ms.joinGroup(group);
			// With a one-second timeout, "nothing more arrives" shows up as the
			// SocketTimeoutException that assertThrows expects.
			ms.setSoTimeout(1000);
			// Let the tunnel's threads open their sockets and join.
			Thread.sleep(500);

			// Port to group, once: the tunnel's echo is not forwarded back.
			send(ds, "from port", localhost, 2321);
			assertEquals("from port", receive(ms));
			assertThrows(SocketTimeoutException.class, () -> receive(ms));

			// Group to port and back into the group: our own copy, the tunnel's, and no third.
			send(ms, "from group", group, 2320);
			assertEquals("from group", receive(ms));
			assertEquals("from group", receive(ms));
			assertThrows(SocketTimeoutException.class, () -> receive(ms));
		}
		finally
		{
			t.stopTunnel();
		}
	}

	@Test
	void stopTunnelEndsBothThreads() throws Exception
	{
		Set<Thread> threads = tunnelThreads();
		Tunnel t = new Tunnel(GROUP, "2322", "1", "localhost", "2323", "localhost", true);
		Set<Thread> started = tunnelThreads();
		started.removeAll(threads);
		// The constructor must start exactly two new sender or receiver threads; any other count
		// fails.
		assertEquals(2, started.size());
		// The wake-up datagrams only reach threads that have opened their sockets.
		Thread.sleep(500);
		t.stopTunnel();
		for (Thread thread : started)
		{
			// The join is bounded, so a thread that never wakes fails the test instead of hanging
			// it.
			thread.join(5000);
			assertFalse(thread.isAlive(), thread.getName()+" still runs");
		}
	}

	private static Set<Thread> tunnelThreads()
	{
		Set<Thread> threads = new HashSet<>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread instanceof Tunnel.TunnelSender || thread instanceof Tunnel.TunnelReceiver)
			{
				threads.add(thread);
			}
		}
		return threads;
	}

	private static void send(DatagramSocket s, String text, InetAddress address, int port) throws Exception
	{
		byte[] b = text.getBytes();
		s.send(new DatagramPacket(b, b.length, address, port));
	}

	private static String receive(DatagramSocket s) throws Exception
	{
		// A datagram longer than 100 bytes would be cut short; the test texts are far shorter.
		DatagramPacket p = new DatagramPacket(new byte[100], 100);
		s.receive(p);
		return new String(p.getData(), 0, p.getLength());
	}
}
