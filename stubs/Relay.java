import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stands in for the relay, the outside server the client connects to. It serves one client at a
 * time: prints the client's address and the line it sent (the group it asks for), then keeps the
 * connection open until the client closes it. It forwards no datagrams. Start it with
 * java stubs/Relay.java
 */
public class Relay
{
	public static void main(String[] args) throws IOException
	{
		// Only clients on this machine reach it; stubs/hosts points relay.example here.
		ServerSocket ss = new ServerSocket(9449, 50, InetAddress.getLoopbackAddress());
		System.out.println("RELAY LISTENING ON PORT: 9449");
		while (true)
		{
			try (Socket s = ss.accept())
			{
				String client = s.getInetAddress().getHostAddress()+":"+s.getPort();
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				System.out.println("CLIENT: "+client+" - ASKS FOR: "+in.readLine());
				// The client sends nothing more; reading on only waits for it to close.
				while (in.readLine() != null)
				{
				}
				System.out.println("CLIENT CLOSED: "+client);
			}
			catch (IOException e)
			{
				System.out.println("CLIENT LOST: "+e);
			}
		}
	}
}
