import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Runs the server connection on its own thread; the constructor starts it, so creating an instance
 * is enough to begin.
 */
public class Client extends Thread
{
	private Socket s = null;
	private PrintWriter out = null;
	private BufferedReader in = null;
	private Tunnel t = null;

	// Default values, can be changed as parameters.
	private static String sHost = "relay.example";
	private static String sPort = "9449";
	private static String mAddress = "234.235.236.237";
	private static String mPort = "2000";
	private static String mTTL = "1";
	private static String dAddress = "relay.example";
	private static String dPort = "2222";
	private static String addressServer = "relay.example";

	private boolean showActions = true;
	private boolean active = true;

	public static void main(String[] args)
	{
		// Arguments are positional: multicast address, then port, then TTL; any left out keep the
		// defaults above.
		if (args.length != 0)
		{
			mAddress = args[0];
			if (args.length != 1)
			{
				mPort = args[1];
				if (args.length != 2)
				{
					mTTL = args[2];
				}
			}
		}
		new Client();
	}

	public Client()
	{
		this.start();
	}

	public void run()
	{
		// First, connect to the server.
		try
		{
			s = new Socket(sHost, Integer.parseInt(sPort));
			System.out.println("CONNECTED TO: "+sHost+" - ON PORT: "+sPort);
			in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			out = new PrintWriter(s.getOutputStream(), true);
			// The first line tells the server which multicast group, port and TTL to use, joined
			// by colons.
			out.println(mAddress+":"+mPort+":"+mTTL);
		}
		catch (Exception e)
		{
			System.out.println("COULD NOT CONNECT: "+e);
			// killMe exits the process, so the tunnel below is only built after a successful
			// connection.
			killMe();
		}

		// Then, start our threads (i.e. Tunnel), and listen to the reader, since the server can send
		// lines.
		t = new Tunnel(mAddress,mPort,mTTL,dAddress,dPort,addressServer,showActions);
		// The line is not needed here.
		String line = "";
		// Keep on reading commands from the server.
		while (active)
		{
			try
			{
				// Lines read here are discarded; a closed connection (null) ends the client and
				// its tunnel.
				line = in.readLine();
				if (line == null)
				{
					killMe();
				}
			}
			catch(Exception e)
			{
				// A dropped connection ends them too.
				e.printStackTrace();
				killMe();
			}
		}
	}

	private void killMe()
	{
		active = false;
		try
		{
			// When the connection fails out and in may still be null; the resulting exception is
			// caught below.
			out.close();
			in.close();
			s.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The tunnel is not created yet when the connection fails.
		if (t != null)
		{
			t.stopTunnel();
		}
		System.exit(1);
	}
}
