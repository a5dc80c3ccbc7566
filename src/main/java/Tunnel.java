import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Bridges one multicast group and one unicast port in both directions, using a sender and a
 * receiver thread.
 */
public class Tunnel
{
	private String mAddress;	
	private String mPort;
	private String mTTL;
	private String dAddress;
	private String dPort;
	private String addressServer;

	// Read by both threads and cleared by either of them or by stopTunnel.
	private volatile boolean active = true;
	/**
	 * Holds the text of datagrams this tunnel multicast itself, so the sender can recognise their
	 * echo and not forward them back. Synchronized, as the receiver adds while the sender removes.
	 */
	private Set ownMulticasts = Collections.synchronizedSet(new HashSet());
	private boolean showActions;
	/**
	 * Larger datagrams are cut to 8192 bytes when received.
	 */
	private int datagramSize = 8*1024;

	/**
	 * Both threads are built before the constructor body runs, but they only start once every
	 * field has been assigned.
	 */
	private TunnelSender ts = new TunnelSender(this);
	private TunnelReceiver tr = new TunnelReceiver(this);

	/**
	 * @param mAddress The multicast address.
	 * @param mPort The multicast port.
	 * @param addressServer The address of the server.
	 * @param showActions If true, print messages about what happens.
	 */
	public Tunnel(String mAddress, String mPort, String mTTL, String dAddress, String dPort, String addressServer, boolean showActions)
	{
		this.mAddress = mAddress;
		this.mPort = mPort;
		this.mTTL = mTTL;
		this.dAddress = dAddress;
		this.dPort = dPort;
		this.addressServer = addressServer;
		this.showActions = showActions;

		ts.start();
		tr.start();
	}

	public void stopTunnel()
	{
		if (showActions)
		{
			System.out.println("STOPPING TUNNEL");
		}

		// The threads check this flag only between receives; the datagrams below unblock each
		// receive so the loops can see it.
		active = false;

		try
		{
			// Send a small datagram to each of the two addresses + ports that we are listening to.
			byte[] b = "foo".getBytes();

			// Datagram on the multicast address.
			MulticastSocket ms = new MulticastSocket();
			ms.setTimeToLive(Integer.parseInt(mTTL));
			// When the destination is the server host itself, multicast goes out on the loopback
			// interface, as the threads below also do.
			if (dAddress.equals(addressServer))
			{
				ms.setInterface(InetAddress.getByName("localhost"));
			}
			ms.send(new DatagramPacket(b,b.length,InetAddress.getByName(mAddress),Integer.parseInt(mPort)));
			ms.close();
			if (showActions)
			{
				System.out.println("MS SENT: foo");
			}

			// Datagram on the destination port.
			DatagramSocket ds = new DatagramSocket();
			ds.send(new DatagramPacket(b,b.length,InetAddress.getByName(addressServer),Integer.parseInt(dPort)));
			ds.close();
			if (showActions)
			{
				System.out.println("DS SENT: foo");
			}
		}
		catch (Exception e)
		{
			if (showActions)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Forwards datagrams from the multicast group to the destination address and port.
	 */
	static class TunnelSender extends Thread
	{
		private final Tunnel tunnel;

		TunnelSender(Tunnel tunnel)
		{
			this.tunnel = tunnel;
		}

		public void run()
		{
			MulticastSocket ms = null;
			DatagramSocket ds = null;

			try
			{
				// initialise listening socket on multicast address and port
				ms = new MulticastSocket(Integer.parseInt(tunnel.mPort));
				// Same loopback rule as the receiver uses for sending, so both sides stay on one
				// interface; it comes before the join, which takes the interface set at that moment.
				if (tunnel.dAddress.equals(tunnel.addressServer))
				{
					ms.setInterface(InetAddress.getByName("localhost"));
				}
				ms.joinGroup(InetAddress.getByName(tunnel.mAddress));

				// The datagram socket (no binding necessary).
				ds = new DatagramSocket();
			}
			catch (Exception e)
			{
				if (tunnel.showActions)
				{
					e.printStackTrace();
				}
			}

			// Informational variables.
			int size;
			String content = null;

			while (tunnel.active)
			{
				try
				{
					// Receive the incoming messages.
					byte[] mBuffer = new byte[tunnel.datagramSize];
					DatagramPacket dpIncoming = new DatagramPacket(mBuffer,mBuffer.length);
					ms.receive(dpIncoming);
					size = dpIncoming.getLength();

					// The content of the message.
					content = new String(mBuffer,0,size);
					if (tunnel.showActions)
					{
						System.out.println("MS RECEIVED: "+content);
					}

					// If the message was previously received on the datagram socket and multicast by
					// us, don't send it through again!

					// Our own multicast messages.
					if (tunnel.ownMulticasts.contains(content))
					{
						tunnel.ownMulticasts.remove(content);
					}
					else // Other multicast messages.
					{
						dpIncoming.setAddress(InetAddress.getByName(tunnel.dAddress));
						dpIncoming.setPort(Integer.parseInt(tunnel.dPort));
						ds.send(dpIncoming);
						if (tunnel.showActions)
						{
							System.out.println("DS SENT:     "+content);
						}
					}
				}
				catch (Exception e)
				{
					// Any failure, including a receive on a socket that never opened, stops both
					// threads, since they share this flag.
					tunnel.active = false;
					if (tunnel.showActions)
					{
						e.printStackTrace();
					}
				}
			}

			// When a connection has been lost. A socket whose setup failed is still null.
			if (ms != null)
			{
				ms.close();
			}
			if (ds != null)
			{
				ds.close();
			}
		}
	}

	/**
	 * Forwards datagrams arriving on the destination port into the multicast group.
	 */
	static class TunnelReceiver extends Thread
	{
		private final Tunnel tunnel;

		TunnelReceiver(Tunnel tunnel)
		{
			this.tunnel = tunnel;
		}

		public void run()
		{
			DatagramSocket ds = null;
			MulticastSocket ms = null;

			try
			{
				// Initalise the socket connection to listen for datagrams.
				ds = new DatagramSocket(Integer.parseInt(tunnel.dPort));
				ms = new MulticastSocket();
				ms.setTimeToLive(Integer.parseInt(tunnel.mTTL));
				if (tunnel.dAddress.equals(tunnel.addressServer))
				{
					ms.setInterface(InetAddress.getByName("localhost"));
				}
			}
			catch (Exception e)
			{
				if (tunnel.showActions)
				{
					e.printStackTrace();
				}
			}

			// Informational variables.
			int size;
			String content = null;

			while (tunnel.active)
			{
				try
				{
					byte[] dBuffer = new byte[tunnel.datagramSize];
					DatagramPacket dpIncoming = new DatagramPacket(dBuffer,dBuffer.length);
					ds.receive(dpIncoming);
					size = dpIncoming.getLength();

					// The content of the message.
					content = new String(dBuffer,0,size);
					if (tunnel.showActions)
					{
						System.out.println("DS RECEIVED: "+content);
					}

					// We are expecting non-binary output, i.e. strings. Store the message, so that
					// we don't send it back again!
					tunnel.ownMulticasts.add(content);

					dpIncoming.setAddress(InetAddress.getByName(tunnel.mAddress));
					dpIncoming.setPort(Integer.parseInt(tunnel.mPort));
					ms.send(dpIncoming);
					if (tunnel.showActions)
					{
						System.out.println("MS SENT:     "+content);
					}
				}
				catch (Exception e)
				{
					tunnel.active = false;
					if (tunnel.showActions)
					{
						e.printStackTrace();
					}
				}
			}

			// When a connection has been lost. A socket whose setup failed is still null.
			if (ms != null)
			{
				ms.close();
			}
			if (ds != null)
			{
				ds.close();
			}
		}
	}
}
