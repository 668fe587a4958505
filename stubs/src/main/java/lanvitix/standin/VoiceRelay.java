// Stand-in for the host's voice relay service: a plain TLS server speaking the frames VoiceRelayClient reads and writes.
package lanvitix.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import net.runelite.client.plugins.slayoravoice.VoiceRelayClient;

/**
 * Frames are a 4-byte length, then a type byte and its body. From a client: 1 ticket and mode, 2 mode,
 * 3 audio (sequence and 640 bytes), 4 heartbeat, 5 muted and deafened. To a client: 0x0A identity,
 * 0x0B audio of another client, 0x0C participants of its mode, 0x0D error, 0x0E heartbeat answer.
 * It listens on port 24443; the setting lanvitix.voice.tickets gives the accepted tickets as ticket=Name
 * pairs separated by commas.
 */
public final class VoiceRelay implements Closeable
{
	private static final long SPEAKING_NANOS = 300_000_000L;
	private static final String KEYSTORE = "voice-relay.p12", PASSWORD = "voice-relay";

	private final Map<String, String> tickets;
	private final SSLServerSocket server;
	private final List<Member> members = new ArrayList<>();
	private int lastId;
	private volatile boolean closed;

	private final class Member
	{
		final Socket socket;
		final DataOutputStream output;
		int id, mode;
		String name;
		boolean muted, deafened, speaking;
		long lastAudio;

		Member(Socket socket) throws IOException
		{
			this.socket = socket;
			output = new DataOutputStream(socket.getOutputStream());
		}

		void send(int type, Body body)
		{
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream frame = new DataOutputStream(bytes);
				frame.writeByte(type);
				body.write(frame);
				synchronized (output)
				{
					output.writeInt(bytes.size());
					bytes.writeTo(output);
					output.flush();
				}
			}
			catch (IOException e)
			{
				close(this);
			}
		}
	}

	private interface Body
	{
		void write(DataOutputStream frame) throws IOException;
	}

	public static void main(String[] args) throws Exception
	{
		Map<String, String> tickets = new LinkedHashMap<>();
		for (String pair : System.getProperty("lanvitix.voice.tickets", "").split(","))
		{
			String[] parts = pair.trim().split("=", 2);
			if (!parts[0].isEmpty())
			{
				tickets.put(parts[0], parts[1].trim());
			}
		}
		VoiceRelay relay = new VoiceRelay(24443, tickets);
		System.out.println("Voice relay on 127.0.0.1:" + relay.port() + ", accepting " + tickets.size() + " ticket(s)");
	}

	/** Listens on the loopback address; port 0 picks a free one. */
	public VoiceRelay(int port, Map<String, String> tickets) throws Exception
	{
		this.tickets = Map.copyOf(tickets);
		server = serverSocket(port);
		daemon("voice-relay-accept", this::accept, false);
		daemon("voice-relay-speaking", this::expireSpeaking, true);
	}

	/** A TLS server socket on the loopback address with the relay's own certificate. */
	public static SSLServerSocket serverSocket(int port) throws Exception
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream input = VoiceRelay.class.getResourceAsStream(KEYSTORE))
		{
			store.load(input, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 16, InetAddress.getLoopbackAddress());
	}

	public int port()
	{
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException
	{
		closed = true;
		server.close();
		List<Member> connected;
		synchronized (members)
		{
			connected = new ArrayList<>(members);
		}
		for (Member member : connected)
		{
			close(member);
		}
	}

	private void accept()
	{
		while (!closed)
		{
			try
			{
				Socket socket = server.accept();
				daemon("voice-relay-client", () -> serve(socket), true);
			}
			catch (IOException e)
			{
				if (!closed)
				{
					System.out.println("Voice relay: " + e.getMessage());
				}
			}
		}
	}

	private void serve(Socket socket)
	{
		Member member;
		try
		{
			member = new Member(socket);
		}
		catch (IOException e)
		{
			return;
		}
		try
		{
			DataInputStream input = new DataInputStream(socket.getInputStream());
			while (!closed)
			{
				byte[] content = new byte[input.readInt()];
				input.readFully(content);
				DataInputStream frame = new DataInputStream(new ByteArrayInputStream(content));
				switch (frame.readUnsignedByte())
				{
					case 1:
						if (!authorize(member, frame.readUTF(), frame.readUnsignedByte()))
						{
							return;
						}
						break;
					case 2:
						changeMode(member, frame.readUnsignedByte());
						break;
					case 3:
						int sequence = frame.readInt();
						byte[] pcm = new byte[VoiceRelayClient.PCM_BYTES];
						frame.readFully(pcm);
						relay(member, sequence, pcm);
						break;
					case 4:
						member.send(0x0E, body ->
						{
						});
						break;
					case 5:
						controls(member, frame.readBoolean(), frame.readBoolean());
						break;
					default:
						break;
				}
			}
		}
		catch (IOException e)
		{
			// The client went away.
		}
		finally
		{
			close(member);
		}
	}

	private boolean authorize(Member member, String ticket, int mode)
	{
		String name = tickets.get(ticket);
		if (name == null)
		{
			System.out.println("Voice relay: refused a ticket");
			member.send(0x0D, body -> body.writeUTF("Voice ticket was not accepted."));
			close(member);
			return false;
		}
		synchronized (members)
		{
			member.id = ++lastId;
			member.name = name;
			member.mode = mode;
		}
		// The identity goes out before the client is listed, so no participant list reaches it first.
		member.send(0x0A, body ->
		{
			body.writeLong(member.id);
			body.writeInt(member.id);
		});
		synchronized (members)
		{
			members.add(member);
		}
		System.out.println("Voice relay: " + name + " joined as " + member.id + " in channel " + mode);
		sendParticipants(mode);
		return true;
	}

	private void changeMode(Member member, int mode)
	{
		int previous;
		synchronized (members)
		{
			previous = member.mode;
			member.mode = mode;
			member.speaking = false;
		}
		sendParticipants(previous);
		sendParticipants(mode);
	}

	private void relay(Member member, int sequence, byte[] pcm)
	{
		List<Member> targets = new ArrayList<>();
		boolean started;
		synchronized (members)
		{
			// Audio of a muted or deafened client is not relayed; deafened clients receive none.
			if (member.muted || member.deafened)
			{
				return;
			}
			member.lastAudio = System.nanoTime();
			started = !member.speaking;
			member.speaking = true;
			for (Member other : members)
			{
				if (other != member && other.mode == member.mode && !other.deafened)
				{
					targets.add(other);
				}
			}
		}
		if (started)
		{
			System.out.println("Voice relay: " + member.name + " speaking");
			sendParticipants(member.mode);
		}
		for (Member other : targets)
		{
			other.send(0x0B, body ->
			{
				body.writeInt(member.id);
				body.writeInt(sequence);
				body.writeFloat(1f);
				body.write(pcm);
			});
		}
	}

	private void controls(Member member, boolean muted, boolean deafened)
	{
		synchronized (members)
		{
			member.muted = muted;
			member.deafened = deafened;
			if (muted || deafened)
			{
				member.speaking = false;
			}
		}
		System.out.println("Voice relay: " + member.name + (muted ? " muted" : " unmuted") + (deafened ? ", deafened" : ""));
		sendParticipants(member.mode);
	}

	private void expireSpeaking()
	{
		while (!closed)
		{
			List<Integer> changed = new ArrayList<>();
			synchronized (members)
			{
				for (Member member : members)
				{
					if (member.speaking && System.nanoTime() - member.lastAudio > SPEAKING_NANOS)
					{
						member.speaking = false;
						changed.add(member.mode);
						System.out.println("Voice relay: " + member.name + " stopped speaking");
					}
				}
			}
			changed.stream().distinct().forEach(this::sendParticipants);
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	/** Sends every client of the channel the list of its clients, itself included. */
	private void sendParticipants(int mode)
	{
		List<Member> channel = new ArrayList<>();
		List<Object[]> rows = new ArrayList<>();
		synchronized (members)
		{
			for (Member member : members)
			{
				if (member.mode == mode)
				{
					channel.add(member);
					rows.add(new Object[]{member.id, member.name, member.speaking, member.muted});
				}
			}
		}
		for (Member member : channel)
		{
			member.send(0x0C, body ->
			{
				body.writeInt(rows.size());
				for (Object[] row : rows)
				{
					body.writeInt((Integer) row[0]);
					body.writeUTF((String) row[1]);
					body.writeBoolean((Boolean) row[2]);
					body.writeBoolean((Boolean) row[3]);
				}
			});
		}
	}

	private void close(Member member)
	{
		boolean removed;
		synchronized (members)
		{
			removed = members.remove(member);
		}
		try
		{
			member.socket.close();
		}
		catch (IOException ignored)
		{
		}
		if (removed)
		{
			System.out.println("Voice relay: " + member.name + " left");
			sendParticipants(member.mode);
		}
	}

	private static void daemon(String name, Runnable task, boolean daemon)
	{
		Thread thread = new Thread(task, name);
		thread.setDaemon(daemon);
		thread.start();
	}
}
