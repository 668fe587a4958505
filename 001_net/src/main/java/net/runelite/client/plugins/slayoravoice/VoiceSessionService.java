/*
 * Runs one voice chat session and reports its state to a single listener. connect() records the
 * chosen mode, devices and volume and marks a session as requested; setTicket() must come after
 * it, and it builds a relay client whose callbacks all carry the generation value current at that
 * moment. authorized() then creates the audio engine, which feeds captured audio back through
 * transmit(). Peer lists, incoming audio and failures are routed through the same lock and are
 * dropped once disconnect() or fail() has moved the generation on. Most state is volatile, so the
 * getters read it without taking the lock.
 */
package net.runelite.client.plugins.slayoravoice;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

@Singleton
public final class VoiceSessionService implements VoiceSession
{
	/**
	 * Guards every change to session state; the non-volatile fields below are only touched while
	 * it is held.
	 */
	private final Object lock = new Object();
	/**
	 * Holds the normalized names of locally muted people; muteParticipant changes it outside the
	 * lock, and disconnect does not clear it, so blocks carry over to the next session.
	 */
	private final Set<String> blocked = ConcurrentHashMap.newKeySet();
	private volatile Runnable listener = () ->
	{
	};
	private volatile String status = "Voice is off.";
	private volatile List<VoiceParticipant> participants = Collections.emptyList();
	private volatile Map<Integer, VoiceRelayClient.Peer> peerIds = Collections.emptyMap();
	private volatile boolean authenticated;
	private volatile boolean requested;
	private volatile boolean held;
	private volatile boolean muted;
	private volatile boolean deafened;
	private volatile long lastTransmit;
	private volatile long lastHeartbeat;
	private volatile VoiceRelayClient relay;
	private volatile VoiceAudioEngine audio;
	private volatile List<String> microphones;
	private volatile List<String> speakers;

	/**
	 * Raised by disconnect and fail; a callback whose captured epoch differs is ignored, so if the
	 * relay was made at 3 and disconnect raises it to 4, late audio tagged 3 is dropped.
	 */
	private long generation;
	private int sequence;
	private int ownId;
	private int volume = 70;
	private VoiceMode mode = VoiceMode.FRIENDS;
	private String microphone = "Default device";
	private String speaker = "Default device";

	@Override
	public void setListener(Runnable listener)
	{
		this.listener = listener == null ? () ->
		{
		} : listener;
	}

	@Override
	public void connect(VoiceMode selectedMode, String microphoneName, String speakerName, int outputVolume)
	{
		// Tears down any live relay and engine first, so a new request never overlaps an old
		// session.
		disconnect();
		synchronized (lock)
		{
			mode = Objects.requireNonNull(selectedMode);
			microphone = microphoneName;
			speaker = speakerName;
			volume = clamp(outputVolume);
			requested = true;
			status = "Waiting for game authorization. Type ::voiceconnect if needed.";
		}
		changed();
	}

	@Override
	public void setTicket(String ticket)
	{
		final VoiceRelayClient client;
		final VoiceMode selectedMode;
		synchronized (lock)
		{
			// A ticket counts only while a connect is pending and before a relay exists, so a
			// repeated ticket cannot open a second relay.
			if (!requested || relay != null || authenticated)
			{
				return;
			}
			// Tickets must be 20 to 256 letters, digits, underscores or hyphens; anything else is
			// ignored and the request stays pending.
			if (ticket == null || !ticket.matches("[A-Za-z0-9_-]{20,256}"))
			{
				return;
			}
			long epoch = generation;
			try
			{
				Properties properties = new Properties();
				// A missing resource or a non-numeric port ends up in the catch below, which
				// clears the request.
				try (InputStream input = getClass().getResourceAsStream("voice-relay.properties"))
				{
					if (input == null)
					{
						throw new IllegalStateException("This client has no voice relay configuration.");
					}
					properties.load(input);
				}
				client = new VoiceRelayClient(properties.getProperty("host"),
					Integer.parseInt(properties.getProperty("port", "24443")),
					properties.getProperty("certificateSha256"),
					new VoiceRelayClient.Listener()
					{
						@Override
						public void connected(int own)
						{
							authorized(epoch, own);
						}

						@Override
						public void participants(List<VoiceRelayClient.Peer> peers)
						{
							updatePeers(epoch, peers);
						}

						@Override
						public void audio(int peerId, float level, byte[] payload)
						{
							receive(epoch, peerId, level, payload);
						}

						@Override
						public void failed(String message)
						{
							fail(epoch, message);
						}
					});
				relay = client;
				selectedMode = mode;
				status = "Connecting to voice...";
			}
			catch (Exception exception)
			{
				requested = false;
				status = "Voice unavailable: " + clean(exception.getMessage());
				changed();
				return;
			}
		}
		changed();
		try
		{
			// Started outside the lock; a RuntimeException ends the session only if this client is
			// still the current relay.
			client.start(ticket, selectedMode);
		}
		catch (RuntimeException exception)
		{
			failCurrent(client, "Voice connection was cancelled.");
		}
	}

	private void authorized(long epoch, int own)
	{
		synchronized (lock)
		{
			if (!requested || generation != epoch || relay == null)
			{
				return;
			}
			ownId = own;
			authenticated = true;
			// The engine's capture callback and error callback reuse this session's epoch, so once
			// the session ends they stop having any effect.
			audio = new VoiceAudioEngine(microphone, speaker, volume,
				payload -> transmit(epoch, payload), message -> fail(epoch, message));
			audio.setDeafened(deafened);
			audio.setHeld(held && !muted && !deafened);
			// The relay is told the user is muted whenever they are muted or deafened.
			relay.controls(muted || deafened, deafened);
			status = "Connected — " + mode;
			lastHeartbeat = 0;
		}
		changed();
	}

	/**
	 * Rebuilds the id map from the relay's full snapshot, leaves our own id out of the visible
	 * list, and drops engine streams for ids that vanished: with {1,2,3} before and {1,3} now,
	 * stream 2 is removed.
	 */
	private void updatePeers(long epoch, List<VoiceRelayClient.Peer> snapshot)
	{
		synchronized (lock)
		{
			if (generation != epoch || !authenticated)
			{
				return;
			}
			Map<Integer, VoiceRelayClient.Peer> ids = new HashMap<>();
			List<VoiceParticipant> view = new ArrayList<>();
			for (VoiceRelayClient.Peer peer : snapshot)
			{
				ids.put(peer.id, peer);
				if (peer.id != ownId)
				{
					view.add(new VoiceParticipant(key(peer.name), peer.name, peer.speaking,
						peer.muted || blocked.contains(key(peer.name))));
				}
			}
			for (Integer id : peerIds.keySet())
			{
				if (!ids.containsKey(id) && audio != null)
				{
					audio.remove(id);
				}
			}
			peerIds = Collections.unmodifiableMap(ids);
			participants = Collections.unmodifiableList(view);
		}
		changed();
	}

	private void transmit(long epoch, byte[] payload)
	{
		synchronized (lock)
		{
			if (generation != epoch || !authenticated || !held || muted || deafened || relay == null)
			{
				return;
			}
			// Pre-increment makes the first packet after a reset number 1; lastTransmit drives
			// isTransmitting.
			relay.audio(++sequence, payload);
			lastTransmit = System.nanoTime();
		}
		changed();
	}

	/**
	 * Audio is dropped for unknown ids, muted or blocked peers and while deafened; the engine is
	 * read under the lock but fed outside it.
	 */
	private void receive(long epoch, int peerId, float level, byte[] payload)
	{
		VoiceAudioEngine engine;
		synchronized (lock)
		{
			VoiceRelayClient.Peer peer = peerIds.get(peerId);
			if (generation != epoch || !authenticated || deafened || peer == null
				|| peer.muted || blocked.contains(key(peer.name)))
			{
				return;
			}
			engine = audio;
		}
		if (engine != null)
		{
			engine.receive(peerId, level, payload);
		}
	}

	/**
	 * Acts only if the given client is still current, so a failed start of a replaced client
	 * leaves the newer session alone.
	 */
	private void failCurrent(VoiceRelayClient client, String message)
	{
		long epoch;
		synchronized (lock)
		{
			if (relay != client)
			{
				return;
			}
			epoch = generation;
		}
		fail(epoch, message);
	}

	/**
	 * Only the first failure in a generation tears down; raising the generation makes later
	 * failures return early, and closing happens outside the lock.
	 */
	private void fail(long epoch, String message)
	{
		VoiceRelayClient relayToClose;
		VoiceAudioEngine engineToClose;
		synchronized (lock)
		{
			if (generation != epoch)
			{
				return;
			}
			generation++;
			requested = false;
			authenticated = false;
			held = false;
			lastTransmit = 0;
			sequence = 0;
			relayToClose = relay;
			relay = null;
			engineToClose = audio;
			audio = null;
			peerIds = Collections.emptyMap();
			participants = Collections.emptyList();
			status = "Voice stopped: " + clean(message);
		}
		if (relayToClose != null)
		{
			relayToClose.close();
		}
		if (engineToClose != null)
		{
			engineToClose.close();
		}
		changed();
	}

	/**
	 * Can be called with nothing connected; it still raises the generation and notifies the
	 * listener.
	 */
	@Override
	public void disconnect()
	{
		VoiceRelayClient relayToClose;
		VoiceAudioEngine engineToClose;
		synchronized (lock)
		{
			generation++;
			requested = false;
			authenticated = false;
			held = false;
			lastTransmit = 0;
			sequence = 0;
			relayToClose = relay;
			relay = null;
			engineToClose = audio;
			audio = null;
			peerIds = Collections.emptyMap();
			participants = Collections.emptyList();
			status = "Voice is off.";
		}
		if (relayToClose != null)
		{
			relayToClose.close();
		}
		if (engineToClose != null)
		{
			engineToClose.close();
		}
		changed();
	}

	@Override
	public void setPushToTalk(boolean pressed)
	{
		synchronized (lock)
		{
			// Push-to-talk only holds while connected and neither muted nor deafened; any release
			// clears lastTransmit and tells the relay audio stopped.
			held = pressed && authenticated && requested && !muted && !deafened;
			if (audio != null)
			{
				audio.setHeld(held);
			}
			if (!held)
			{
				lastTransmit = 0;
				if (relay != null)
				{
					relay.stopAudio();
				}
			}
		}
		changed();
	}

	/**
	 * Muting forces a release, but unmuting does not press push-to-talk again.
	 */
	@Override
	public void setMuted(boolean muted)
	{
		synchronized (lock)
		{
			this.muted = muted;
			if (muted)
			{
				held = false;
				lastTransmit = 0;
				if (audio != null)
				{
					audio.setHeld(false);
				}
				if (relay != null)
				{
					relay.stopAudio();
				}
			}
			if (relay != null)
			{
				relay.controls(this.muted || deafened, deafened);
			}
		}
		changed();
	}

	/**
	 * Deafening also counts as muted toward the relay; undeafening leaves push-to-talk released.
	 */
	@Override
	public void setDeafened(boolean silenced)
	{
		synchronized (lock)
		{
			deafened = silenced;
			if (silenced)
			{
				held = false;
				lastTransmit = 0;
				if (audio != null)
				{
					audio.setHeld(false);
				}
				if (relay != null)
				{
					relay.stopAudio();
				}
			}
			if (audio != null)
			{
				audio.setDeafened(silenced);
			}
			if (relay != null)
			{
				relay.controls(muted || deafened, deafened);
			}
		}
		changed();
	}

	@Override
	public void setOutputVolume(int outputVolume)
	{
		synchronized (lock)
		{
			volume = clamp(outputVolume);
			if (audio != null)
			{
				audio.setVolume(volume);
			}
		}
	}

	/**
	 * Removes engine streams for every peer whose normalized name matches, then rebuilds the list
	 * from the current id map, so its order follows that map rather than the relay's snapshot.
	 */
	@Override
	public void muteParticipant(String name, boolean muted)
	{
		String id = key(name);
		if (muted)
		{
			blocked.add(id);
		}
		else
		{
			blocked.remove(id);
		}
		synchronized (lock)
		{
			if (audio != null && muted)
			{
				for (VoiceRelayClient.Peer peer : peerIds.values())
				{
					if (key(peer.name).equals(id))
					{
						audio.remove(peer.id);
					}
				}
			}
			List<VoiceParticipant> view = new ArrayList<>();
			for (VoiceRelayClient.Peer peer : peerIds.values())
			{
				if (peer.id != ownId)
				{
					view.add(new VoiceParticipant(key(peer.name), peer.name, peer.speaking,
						peer.muted || blocked.contains(key(peer.name))));
				}
			}
			participants = Collections.unmodifiableList(view);
		}
		changed();
	}

	@Override
	public void setMode(VoiceMode selectedMode)
	{
		synchronized (lock)
		{
			// The same mode returns without notifying; a different one empties the peer lists and
			// engine streams until the relay sends a new snapshot.
			if (mode == selectedMode)
			{
				return;
			}
			mode = Objects.requireNonNull(selectedMode);
			held = false;
			lastTransmit = 0;
			participants = Collections.emptyList();
			peerIds = Collections.emptyMap();
			if (audio != null)
			{
				audio.setHeld(false);
				audio.clear();
			}
			if (relay != null)
			{
				relay.mode(selectedMode);
			}
			if (authenticated)
			{
				status = "Connected — " + mode;
			}
		}
		changed();
	}

	@Override
	public String status()
	{
		return status;
	}

	@Override
	public boolean isConnected()
	{
		return authenticated && requested;
	}

	@Override
	public boolean isTransmitting()
	{
		// True only within 300 ms of the last sent packet: 250 ms ago counts, 350 ms does not.
		return authenticated && held && !muted && !deafened && lastTransmit != 0
			&& System.nanoTime() - lastTransmit < 300_000_000L;
	}

	@Override
	public List<VoiceParticipant> participants()
	{
		return participants;
	}

	@Override
	public List<String> microphoneDevices()
	{
		// Device lists are fetched once and cached; refreshDevices clears them so the next call
		// asks again.
		if (microphones == null)
		{
			microphones = safeDevices(true);
		}
		return microphones;
	}

	@Override
	public List<String> speakerDevices()
	{
		if (speakers == null)
		{
			speakers = safeDevices(false);
		}
		return speakers;
	}

	@Override
	public void refreshDevices()
	{
		microphones = null;
		speakers = null;
	}

	private static List<String> safeDevices(boolean microphone)
	{
		try
		{
			return VoiceAudioEngine.devices(microphone);
		}
		catch (RuntimeException exception)
		{
			// A failed lookup falls back to a single default entry.
			return Collections.singletonList("Default device");
		}
	}

	@Override
	public void tick()
	{
		// Sends a heartbeat at most every two seconds, reading volatile fields without taking the
		// lock.
		long now = System.nanoTime();
		VoiceRelayClient current = relay;
		if (authenticated && current != null && now - lastHeartbeat > 2_000_000_000L)
		{
			lastHeartbeat = now;
			current.heartbeat();
		}
	}

	/**
	 * Listener exceptions are swallowed so they cannot break the session code that called
	 * changed().
	 */
	private void changed()
	{
		try
		{
			listener.run();
		}
		catch (RuntimeException ignored)
		{
		}
	}

	private static String key(String value)
	{
		return value == null ? "" : value.replace('\u00a0', ' ').trim().toLowerCase(Locale.ROOT);
	}

	private static int clamp(int volume)
	{
		return Math.max(0, Math.min(100, volume));
	}

	private static String clean(String value)
	{
		// Line breaks become spaces and the text is cut to 160 characters; null gives "Try again."
		return value == null ? "Try again." : value.replaceAll("[\\r\\n]", " ").substring(0, Math.min(160, value.length()));
	}
}
