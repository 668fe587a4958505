/*
 * Exercises VoiceRelayClient against a running relay and against a bare TLS server socket.
 * Listener callbacks land in blocking queues, and next waits up to five seconds for each item. In
 * the working path both clients get ids, the participant list grows to two, and one client's audio
 * reaches the other unchanged. The failing paths cover an unknown ticket, a certificate that does
 * not match the pin, and a table of malformed frame streams, each of which must yield one exact
 * failure message. Every frame is a 4-byte big-endian length followed by a body that starts with a
 * type byte.
 */
package net.runelite.client.plugins.slayoravoice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.SSLServerSocket;

import lanvitix.standin.VoiceRelay;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class VoiceRelayClientTest
{
	private static final String ALICE = "alice0123456789abcdef0123456789ab", BOB = "bob_0123456789abcdef0123456789abc";

	/** Records what the relay connection reports. */
	private static final class Events implements VoiceRelayClient.Listener
	{
		final BlockingQueue<Integer> ids = new LinkedBlockingQueue<>();
		final BlockingQueue<List<VoiceRelayClient.Peer>> peers = new LinkedBlockingQueue<>();
		final BlockingQueue<Object[]> audio = new LinkedBlockingQueue<>();
		final BlockingQueue<String> failures = new LinkedBlockingQueue<>();

		@Override public void connected(int playerId) { ids.add(playerId); }
		@Override public void participants(List<VoiceRelayClient.Peer> list) { peers.add(list); }
		@Override public void audio(int playerId, float level, byte[] pcm) { audio.add(new Object[]{playerId, level, pcm}); }
		@Override public void failed(String message) { failures.add(message); }
	}

	/** The shipped relay setting: this machine, and the pin of the relay stand-in's certificate. */
	private static String setting(String key) throws IOException
	{
		Properties properties = new Properties();
		try (InputStream input = VoiceSessionService.class.getResourceAsStream("voice-relay.properties"))
		{
			properties.load(input);
		}
		return properties.getProperty(key);
	}

	private static VoiceRelayClient client(int port, Events events) throws IOException
	{
		return new VoiceRelayClient(setting("host"), port, setting("certificateSha256"), events);
	}

	/**
	 * Fails the test with "nothing arrived" when the queue stays empty for five seconds.
	 */
	private static <T> T next(BlockingQueue<T> queue) throws InterruptedException
	{
		T value = queue.poll(5, TimeUnit.SECONDS);
		assertNotNull(value, "nothing arrived");
		return value;
	}

	@Test
	void ticketAuthorisesAndAudioReachesTheOtherClient() throws Exception
	{
		Events alice = new Events(), bob = new Events();
		// Port 0 lets the relay take any free port, which relay.port() then reports to both
		// clients.
		try (VoiceRelay relay = new VoiceRelay(0, Map.of(ALICE, "Alice", BOB, "Bob"));
			VoiceRelayClient first = client(relay.port(), alice); VoiceRelayClient second = client(relay.port(), bob))
		{
			first.start(ALICE, VoiceMode.CLAN);
			// The first client waits for its id before the second one starts, so the second one's
			// arrival is what grows the list.
			int aliceId = next(alice.ids);
			second.start(BOB, VoiceMode.CLAN);
			next(bob.ids);
			// Each poll waits up to five seconds, so a list that never reaches two entries fails
			// on a poll instead of looping for ever.
			while (next(alice.peers).size() < 2)
			{
				// The list grows as Bob joins.
			}
			// A block of exactly PCM_BYTES, filled with a non-zero value so that an unchanged copy
			// can be told apart from silence.
			byte[] pcm = new byte[VoiceRelayClient.PCM_BYTES];
			Arrays.fill(pcm, (byte) 7);
			first.audio(1, pcm);
			Object[] heard = next(bob.audio);
			// The speaker id the second client sees must equal the id the relay gave the sender on
			// connecting.
			assertEquals(aliceId, heard[0]);
			assertArrayEquals(pcm, (byte[]) heard[2]);
		}
	}

	@Test
	void unknownTicketGetsTheRelayError() throws Exception
	{
		Events events = new Events();
		try (VoiceRelay relay = new VoiceRelay(0, Map.of(ALICE, "Alice")); VoiceRelayClient client = client(relay.port(), events))
		{
			client.start(BOB, VoiceMode.FRIENDS);
			assertEquals("Voice ticket was not accepted.", next(events.failures));
			// A refused ticket never reaches connected, so no id was reported.
			assertEquals(0, events.ids.size());
		}
	}

	@Test
	void otherCertificateIsRefused() throws Exception
	{
		Events events = new Events();
		try (VoiceRelay relay = new VoiceRelay(0, Map.of(ALICE, "Alice"));
			VoiceRelayClient client = new VoiceRelayClient(setting("host"), relay.port(), "ab".repeat(32), events))
		{
			client.start(ALICE, VoiceMode.FRIENDS);
			assertEquals("Unexpected voice relay certificate.", next(events.failures));
		}
	}

	/**
	 * Writes the body of one frame; frames adds the length prefix.
	 */
	private interface Body
	{
		void write(DataOutputStream frame) throws IOException;
	}

	/**
	 * Each body is buffered first to learn its size. IDENTITY, for example, is 1 + 8 + 4 = 13
	 * bytes, so frames(IDENTITY) is the int 13 followed by those bytes, 17 bytes in all.
	 */
	private static byte[] frames(Body... frames) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		for (Body frame : frames)
		{
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			frame.write(new DataOutputStream(content));
			output.writeInt(content.size());
			content.writeTo(output);
		}
		return bytes.toByteArray();
	}

	/**
	 * Type 0x0A, the long 1 and the int 7; the table shows that the same frame with a long of 0 is
	 * refused as an invalid identity.
	 */
	private static final Body IDENTITY = frame -> { frame.writeByte(0x0A); frame.writeLong(1); frame.writeInt(7); };

	/**
	 * Type 0x0B, the speaker id, the int 1, a level of 1 and a silent PCM block, making the body
	 * 13 + PCM_BYTES bytes long.
	 */
	private static Body audio(int speaker)
	{
		return frame -> { frame.writeByte(0x0B); frame.writeInt(speaker); frame.writeInt(1); frame.writeFloat(1f); frame.write(new byte[VoiceRelayClient.PCM_BYTES]); };
	}

	/**
	 * Writes the given count but at most one entry: id 3, the name and two false flags. A count of
	 * 0 writes no entries, and a count of 65 is still followed by only one entry.
	 */
	private static Body participants(int count, String name)
	{
		return frame -> { frame.writeByte(0x0C); frame.writeInt(count); for (int i = 0; i < Math.min(count, 1); i++) { frame.writeInt(3); frame.writeUTF(name); frame.writeBoolean(false); frame.writeBoolean(false); } };
	}

	static Stream<Arguments> malformed() throws IOException
	{
		// The length prefix reads as 0x00001001, that is 4097, yet only four bytes follow; a new
		// byte[4] is a prefix of 0, and both must be refused as frame sizes.
		byte[] tooLong = new byte[8];
		tooLong[2] = 0x10;
		tooLong[3] = 0x01;
		// A participants frame before any identity is unauthorised, while an error frame (0x0D)
		// first passes its text through unless the text is 257 characters long. After an identity,
		// the table checks a second identity, the unknown type 0x7F and an extra byte after a 0x0E
		// body. It also checks audio whose speaker is the same 7 the identity carried, a count of
		// 65 with a single entry, and the participant name "Bob-1".
		return Stream.of(
			Arguments.of(new byte[4], "Invalid voice frame size."),
			Arguments.of(tooLong, "Invalid voice frame size."),
			Arguments.of(frames(participants(0, "")), "Voice session was not authorized."),
			Arguments.of(frames(frame -> { frame.writeByte(0x0A); frame.writeLong(0); frame.writeInt(7); }), "Invalid voice identity."),
			Arguments.of(frames(frame -> { IDENTITY.write(frame); frame.writeByte(0); }), "Trailing voice frame data."),
			Arguments.of(frames(IDENTITY, IDENTITY), "Duplicate voice authentication."),
			Arguments.of(frames(IDENTITY, frame -> frame.writeByte(0x7F)), "Unknown voice frame."),
			Arguments.of(frames(IDENTITY, frame -> { frame.writeByte(0x0E); frame.writeByte(0); }), "Trailing voice frame data."),
			Arguments.of(frames(IDENTITY, audio(7)), "Invalid authorized voice audio."),
			Arguments.of(frames(IDENTITY, participants(65, "Bob")), "Too many voice participants."),
			Arguments.of(frames(IDENTITY, participants(1, "Bob-1")), "Invalid participant identity."),
			Arguments.of(frames(frame -> { frame.writeByte(0x0D); frame.writeUTF("Voice relay is full."); }), "Voice relay is full."),
			Arguments.of(frames(frame -> { frame.writeByte(0x0D); frame.writeUTF("x".repeat(257)); }), "Invalid voice error."));
	}

	@ParameterizedTest
	@MethodSource("malformed")
	void malformedRelayFramesEndTheConnection(byte[] sent, String message) throws Exception
	{
		Events events = new Events();
		// The client uses the same pinned setting as the relay, so the handshake succeeds and only
		// the frames under test can cause the failure.
		try (SSLServerSocket server = VoiceRelay.serverSocket(0); VoiceRelayClient client = client(server.getLocalPort(), events))
		{
			client.start(ALICE, VoiceMode.FRIENDS);
			// The relay closes after the frames, as the client waits for that before reporting.
			try (Socket socket = server.accept())
			{
				DataInputStream input = new DataInputStream(socket.getInputStream());
				// Reads and discards the client's opening frame, its length and then its body, so
				// the crafted bytes arrive as the relay's reply.
				input.readFully(new byte[input.readInt()]);
				socket.getOutputStream().write(sent);
			}
			assertEquals(message, next(events.failures));
		}
	}
}
