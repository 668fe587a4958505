/*
 * Runs a single-use TLS connection to a voice relay, pinned to one certificate digest, and
 * exchanges length-prefixed binary frames with it. start spawns a reader thread that connects,
 * launches a writer thread, queues the ticket and mode, then parses incoming frames and reports
 * them through Listener. enqueue places outgoing messages in two bounded queues, and the writer
 * drains control messages ahead of audio. Errors go through fail, which uses the shared closed
 * flag so cleanup runs only once, and notifies the listener. close shuts down without notifying
 * it.
 */
package net.runelite.client.plugins.slayoravoice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class VoiceRelayClient implements AutoCloseable
{
	/**
	 * Writes one message body after enqueue has already written the type byte. Any IOException
	 * thrown here becomes a session failure.
	 */
	private interface Payload
	{
		void write(DataOutputStream stream) throws IOException;
	}

	/**
	 * connected, participants and audio run on the reader thread. failed runs on whichever thread
	 * first hit the error, which may be a caller of enqueue.
	 */
	public interface Listener
	{
		void connected(int playerId);
		void participants(List<Peer> peers);
		void audio(int playerId, float level, byte[] pcm);
		void failed(String message);
	}

	public static final class Peer
	{
		public final int id;
		public final String name;
		public final boolean speaking;
		public final boolean muted;
		Peer(int id, String name, boolean speaking, boolean muted)
		{
			this.id = id;
			this.name = name;
			this.speaking = speaking;
			this.muted = muted;
		}
	}

	/**
	 * Audio frames carry exactly this many PCM bytes in both directions: outgoing buffers of any
	 * other size are dropped, and incoming ones must match.
	 */
	public static final int PCM_BYTES = 640;
	/**
	 * This caps the frame content, not counting the 4-byte length prefix. It is checked both when
	 * reading and in enqueue.
	 */
	public static final int MAX_FRAME = 4096;
	private final String host;
	private final int port;
	private final String certificatePin;
	private final Listener listener;
	private final AtomicBoolean closed = new AtomicBoolean();
	/**
	 * Each queue holds at most 16 encoded frames. A full control queue fails the session, while a
	 * full audio queue drops the new frame.
	 */
	private final ArrayBlockingQueue<byte[]> controls = new ArrayBlockingQueue<>(16);
	private final ArrayBlockingQueue<byte[]> audioFrames = new ArrayBlockingQueue<>(16);
	/**
	 * Published by the reader thread so that closeResources, on another thread, can close it and
	 * unblock a pending read.
	 */
	private volatile SSLSocket socket;
	/**
	 * Set only after the 0x0A identity frame. It gates outgoing audio, mode, control and heartbeat
	 * messages, and it is cleared on close.
	 */
	private volatile boolean authenticated;
	private volatile int ownId;
	private Thread reader;
	private Thread writer;

	public VoiceRelayClient(String host, int port, String certificatePin, Listener listener)
	{
		// 64 hex digits is the length of a SHA-256 digest. The pin is stored lowercased.
		if (host == null || host.isEmpty() || port < 1 || port > 65535
			|| certificatePin == null || !certificatePin.matches("(?i)[0-9a-f]{64}"))
		{
			throw new IllegalArgumentException("Voice relay has not been configured for this test client.");
		}
		this.host = host;
		this.port = port;
		this.certificatePin = certificatePin.toLowerCase(Locale.ROOT);
		this.listener = Objects.requireNonNull(listener);
	}

	public void start(String ticket, VoiceMode mode)
	{
		// reader is set on the first start and never cleared, so a second start, or a start after
		// close, is rejected.
		if (reader != null || closed.get())
		{
			throw new IllegalStateException("Voice connection is single use.");
		}
		// Limiting the ticket to 256 of these characters keeps the hello frame small: 1 type byte,
		// a 2-byte UTF length, 256 bytes and 1 mode byte make 260, well under MAX_FRAME.
		if (ticket == null || !ticket.matches("[A-Za-z0-9_-]{20,256}"))
		{
			throw new IllegalArgumentException("Invalid voice ticket.");
		}
		reader = daemon("lanvitix-voice-receive", () -> connectAndRead(ticket, mode));
		reader.start();
	}

	private void connectAndRead(String ticket, VoiceMode mode)
	{
		try
		{
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] {new X509TrustManager()
			{
				@Override
				public X509Certificate[] getAcceptedIssuers()
				{
					return new X509Certificate[0];
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType)
					throws CertificateException
				{
					throw new CertificateException("Client certificate is not used here.");
				}

				// Only the relay certificate whose SHA-256 digest equals the configured pin is trusted.
				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType)
					throws CertificateException
				{
					try
					{
						if (chain == null || chain.length == 0)
						{
							throw new CertificateException("Missing relay certificate.");
						}
						// Only the leaf certificate is examined: first its validity dates, then
						// the digest of its encoded form.
						chain[0].checkValidity();
						byte[] actual = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
						byte[] expected = new byte[32];
						for (int i = 0; i < expected.length; i++)
						{
							// Each pair of hex digits becomes one byte; for example, digits 0 and
							// 1 give expected[0], so 64 digits fill all 32 bytes.
							expected[i] = (byte) Integer.parseInt(certificatePin.substring(i * 2, (i * 2) + 2), 16);
						}
						if (!MessageDigest.isEqual(expected, actual))
						{
							throw new CertificateException("Unexpected voice relay certificate.");
						}
					}
					catch (CertificateException e)
					{
						throw e;
					}
					catch (Exception e)
					{
						// Other failures, such as an unavailable digest algorithm, are wrapped so
						// the handshake sees a certificate error.
						throw new CertificateException("Unable to verify voice certificate.", e);
					}
				}
			}}, new SecureRandom());
			SSLSocket connecting = (SSLSocket) context.getSocketFactory().createSocket();
			// The socket is published before the closed check. A close that races with setup
			// either finds this socket and closes it, or is caught by the check, which then
			// aborts.
			socket = connecting;
			if (closed.get())
			{
				connecting.close();
				return;
			}
			connecting.setEnabledProtocols(new String[] {"TLSv1.3", "TLSv1.2"});
			// Connecting waits up to 5 seconds. After that, each read blocks for at most 10
			// seconds, so a relay silent for longer ends the session through the read timeout.
			connecting.connect(new InetSocketAddress(host, port), 5000);
			connecting.setSoTimeout(10000);
			connecting.setTcpNoDelay(true);
			connecting.startHandshake();
			DataOutputStream output = new DataOutputStream(connecting.getOutputStream());
			// The writer starts only after the handshake, so it writes to an established stream,
			// and before the hello is queued, so that message is sent promptly.
			writer = daemon("lanvitix-voice-send", () -> writeLoop(output));
			writer.start();
			// Type 1 carries the ticket and the mode id. It goes through the control queue, ahead
			// of any audio.
			enqueue(1, body ->
			{
				body.writeUTF(ticket);
				body.writeByte(modeId(mode));
			}, false);
			DataInputStream input = new DataInputStream(connecting.getInputStream());
			while (!closed.get())
			{
				// Each frame is a 4-byte length followed by that many bytes, the first being the
				// type. A length of 0 or above 4096 ends the session.
				int length = input.readInt();
				if (length < 1 || length > MAX_FRAME)
				{
					throw new IOException("Invalid voice frame size.");
				}
				byte[] content = new byte[length];
				input.readFully(content);
				try (DataInputStream frame = new DataInputStream(new ByteArrayInputStream(content)))
				{
					int type = frame.readUnsignedByte();
					// Before authentication, only the identity frame 0x0A and the error frame 0x0D
					// are allowed.
					if (!authenticated && type != 0x0A && type != 0x0D)
					{
						throw new IOException("Voice session was not authorized.");
					}
					switch (type)
					{
						case 0x0A:
							if (authenticated)
							{
								throw new IOException("Duplicate voice authentication.");
							}
							long session = frame.readLong();
							int id = frame.readInt();
							if (session <= 0 || id <= 0)
							{
								throw new IOException("Invalid voice identity.");
							}
							// Trailing bytes are rejected before the identity is committed or
							// reported.
							end(frame);
							ownId = id;
							authenticated = true;
							listener.connected(ownId);
							break;
						case 0x0B:
							int speaker = frame.readInt();
							// The second int is read and discarded.
							frame.readInt();
							float level = frame.readFloat();
							// Audio from our own id, or with a level outside 0 to 1 (including NaN
							// or infinity), ends the session rather than being skipped.
							if (speaker <= 0 || speaker == ownId || !Float.isFinite(level)
								|| level < 0f || level > 1f)
							{
								throw new IOException("Invalid authorized voice audio.");
							}
							byte[] audio = new byte[PCM_BYTES];
							frame.readFully(audio);
							end(frame);
							listener.audio(speaker, level, audio);
							break;
						case 0x0C:
							// Each of up to 64 entries is an id, a 1 to 12 character name, then
							// the speaking and muted flags. Java evaluates constructor arguments
							// left to right, so those flags are read in that order.
							int count = frame.readInt();
							if (count < 0 || count > 64)
							{
								throw new IOException("Too many voice participants.");
							}
							List<Peer> peers = new ArrayList<>();
							Set<Integer> seen = new HashSet<>();
							for (int i = 0; i < count; i++)
							{
								int peerId = frame.readInt();
								String name = frame.readUTF();
								if (peerId <= 0 || !seen.add(peerId) || !name.matches("[A-Za-z0-9_ ]{1,12}"))
								{
									throw new IOException("Invalid participant identity.");
								}
								peers.add(new Peer(peerId, name, frame.readBoolean(), frame.readBoolean()));
							}
							end(frame);
							listener.participants(Collections.unmodifiableList(peers));
							break;
						case 0x0D:
							String message = frame.readUTF();
							if (message.length() > 256)
							{
								throw new IOException("Invalid voice error.");
							}
							// An error frame always ends the session, and its text becomes the
							// failure message sent to the listener.
							throw new IOException(message);
						case 0x0E:
							// This frame has no body, so only the trailing-data check below
							// applies.
							break;
						default:
							throw new IOException("Unknown voice frame.");
					}
					if (frame.available() != 0)
					{
						throw new IOException("Trailing voice frame data.");
					}
				}
			}
		}
		catch (Exception e)
		{
			// Closing the socket from close also throws here. fail then does nothing because
			// closed is already set, so only unrequested endings reach the listener.
			fail(e.getMessage() == null ? "Voice connection failed." : e.getMessage());
		}
	}

	private void writeLoop(DataOutputStream output)
	{
		try
		{
			while (!closed.get())
			{
				// Control frames are polled without waiting and take priority. Audio is awaited
				// for at most 20 ms, so closed and new control frames are rechecked at least that
				// often.
				byte[] frame = controls.poll();
				if (frame == null)
				{
					frame = audioFrames.poll(20, TimeUnit.MILLISECONDS);
				}
				if (frame != null)
				{
					output.writeInt(frame.length);
					output.write(frame);
					output.flush();
				}
			}
		}
		catch (InterruptedException e)
		{
			// The interrupt comes from closeResources. The flag is restored and the loop ends
			// without reporting a failure.
			Thread.currentThread().interrupt();
		}
		catch (IOException e)
		{
			fail("Voice connection closed.");
		}
	}

	private void enqueue(int type, Payload payload, boolean audio)
	{
		if (closed.get())
		{
			return;
		}
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bytes);
			stream.writeByte(type);
			payload.write(stream);
			// The size includes the type byte; for example, an audio frame is 1 + 4 + 640 = 645
			// bytes.
			if (bytes.size() > MAX_FRAME)
			{
				throw new IOException("Voice message is too large.");
			}
			if (audio)
			{
				// offer returns false when 16 audio frames are already waiting, and the new frame
				// is then lost.
				audioFrames.offer(bytes.toByteArray());
			}
			else if (!controls.offer(bytes.toByteArray()))
			{
				// A backed-up control queue ends the whole session.
				fail("Voice control connection is busy.");
			}
		}
		catch (IOException e)
		{
			fail("Unable to send voice message.");
		}
	}

	public void audio(int sequence, byte[] pcm)
	{
		// pcm must be non-null. Before authentication, or at any size other than PCM_BYTES, the
		// buffer is dropped without notice.
		if (!authenticated || pcm.length != PCM_BYTES)
		{
			return;
		}
		enqueue(3, body ->
		{
			body.writeInt(sequence);
			body.write(pcm);
		}, true);
	}

	public void stopAudio()
	{
		audioFrames.clear();
	}

	public void mode(VoiceMode mode)
	{
		if (authenticated)
		{
			// Control frames jump ahead of queued audio, so clearing the audio queue stops frames
			// captured for the old mode from following the type 2 message.
			stopAudio();
			enqueue(2, body -> body.writeByte(modeId(mode)), false);
		}
	}

	public void controls(boolean muted, boolean deafened)
	{
		if (authenticated)
		{
			enqueue(5, body ->
			{
				body.writeBoolean(muted);
				body.writeBoolean(deafened);
			}, false);
		}
	}

	public void heartbeat()
	{
		if (authenticated)
		{
			// A heartbeat frame is just its single type byte.
			enqueue(4, body ->
			{
			}, false);
		}
	}

	private void fail(String message)
	{
		// Only the first call to fail or close performs cleanup, so the listener hears at most one
		// failure.
		if (!closed.compareAndSet(false, true))
		{
			return;
		}
		closeResources();
		listener.failed(message);
	}

	@Override
	public void close()
	{
		if (!closed.compareAndSet(false, true))
		{
			return;
		}
		closeResources();
	}

	private void closeResources()
	{
		// This is cleared first, so audio, mode, control and heartbeat calls stop enqueuing while
		// the rest shuts down.
		authenticated = false;
		controls.clear();
		audioFrames.clear();
		try
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (IOException ignored)
		{
		}
		if (writer != null)
		{
			// The interrupt wakes the writer from its timed poll. The reader is unblocked by the
			// socket close instead.
			writer.interrupt();
		}
	}

	/**
	 * Each frame type calls this after parsing its fields and before invoking the listener, so
	 * frames with extra bytes are never delivered.
	 */
	private static void end(DataInputStream frame) throws IOException
	{
		if (frame.available() != 0)
		{
			throw new IOException("Trailing voice frame data.");
		}
	}

	private static Thread daemon(String name, Runnable task)
	{
		Thread thread = new Thread(task, name);
		// Daemon threads do not keep the JVM running if the client is never closed.
		thread.setDaemon(true);
		return thread;
	}

	/**
	 * Wire ids are fixed per mode, independent of declaration order; for example, NEARBY is
	 * declared last but sends 0.
	 */
	public static int modeId(VoiceMode mode)
	{
		switch (mode)
		{
			case NEARBY:
				return 0;
			case FRIENDS:
				return 1;
			case CLAN:
				return 2;
			case PARTY:
				return 3;
			case GLOBAL:
				return 4;
			default:
				throw new IllegalArgumentException();
		}
	}
}
