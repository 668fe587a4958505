/*
 * Records microphone audio and plays mixed remote audio as 16 kHz, 16-bit mono, signed
 * little-endian PCM in 640-byte frames, each direction on its own daemon thread. Capture waits
 * until push-to-talk is held, opens a line and sends frames through the send callback, with a
 * short hangover after speech. Releasing bumps an epoch, which ends the loop, and the line is
 * closed off-thread. receive queues frames per player; playback takes one frame per player each
 * pass, drops stale ones, mixes with each frame's gain and the local volume, and writes to the
 * speaker. Failures go to the failed callback.
 */
package net.runelite.client.plugins.slayoravoice;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public final class VoiceAudioEngine implements AutoCloseable
{
	public static final String DEFAULT_DEVICE = "Default device";
	private static final AudioFormat FORMAT = new AudioFormat(16000, 16, 1, true, false);
	/**
	 * 640 bytes is 320 samples, or 20 ms. At most 64 senders are mixed, each holding up to 4
	 * queued frames (80 ms).
	 */
	private static final int FRAME = 640, MAX_PLAYERS = 64, MAX_QUEUED_PER_PLAYER = 4;
	/**
	 * 200 ms; older frames are dropped before mixing.
	 */
	private static final long STALE_NANOS = 200_000_000L;
	private final Object captureLock = new Object(), playbackLock = new Object();
	private final Map<Integer, ArrayDeque<Chunk>> streams = new HashMap<>();
	private final String microphone, speaker;
	private final Consumer<byte[]> send;
	private final Consumer<String> failed;
	/**
	 * Blocking line close calls run on this single daemon thread, so callers such as the key
	 * listener never wait on the audio driver.
	 */
	private final ExecutorService lineCloser = Executors.newSingleThreadExecutor(task -> daemon("lanvitix-voice-device-stop", task));
	private final Thread captureThread, playbackThread;
	private final AtomicBoolean closed = new AtomicBoolean();
	private volatile boolean alive = true, held, deafened;
	/**
	 * Bumped on every held change. The capture loop stops once this differs from the value it
	 * started with, so a quick release and re-press gets a fresh line.
	 */
	private volatile long captureEpoch;
	private volatile float volume;
	private volatile TargetDataLine captureLine;
	private volatile SourceDataLine playbackLine;

	private static final class Chunk
	{
		final byte[] pcm; final float gain; final long time;
		Chunk(byte[] value, float gain) { pcm = value; this.gain = gain; time = System.nanoTime(); }
	}

	public VoiceAudioEngine(String microphone, String speaker, int volumePercent,
		Consumer<byte[]> send, Consumer<String> failed)
	{
		this.microphone = microphone;
		this.speaker = speaker;
		this.send = send;
		this.failed = failed;
		setVolume(volumePercent);
		captureThread = daemon("lanvitix-voice-microphone", this::capture);
		playbackThread = daemon("lanvitix-voice-speaker", this::playback);
		captureThread.start();
		playbackThread.start();
	}

	/**
	 * The list starts with DEFAULT_DEVICE, followed by each mixer that supports FORMAT in the
	 * requested direction, named exactly as line() matches them.
	 */
	public static List<String> devices(boolean microphone)
	{
		List<String> names = new ArrayList<>();
		names.add(DEFAULT_DEVICE);
		DataLine.Info info = new DataLine.Info(microphone ? TargetDataLine.class : SourceDataLine.class, FORMAT);
		for (Mixer.Info mixer : AudioSystem.getMixerInfo())
		{
			if (AudioSystem.getMixer(mixer).isLineSupported(info)) { names.add(deviceName(mixer)); }
		}
		return Collections.unmodifiableList(names);
	}

	private static String deviceName(Mixer.Info mixer) { return mixer.getName() + " [" + mixer.getVendor() + "]"; }

	private static Line line(String selected, boolean microphone) throws LineUnavailableException
	{
		DataLine.Info info = new DataLine.Info(microphone ? TargetDataLine.class : SourceDataLine.class, FORMAT);
		// A null, empty or default choice uses the system default line; a named device that no
		// mixer now matches throws.
		if (selected == null || selected.isEmpty() || DEFAULT_DEVICE.equals(selected)) { return AudioSystem.getLine(info); }
		for (Mixer.Info mixer : AudioSystem.getMixerInfo())
		{
			if (selected.equals(deviceName(mixer))) { return AudioSystem.getMixer(mixer).getLine(info); }
		}
		throw new LineUnavailableException("The selected audio device is no longer available.");
	}

	public void setHeld(boolean pressed)
	{
		TargetDataLine line = null;
		synchronized (captureLock)
		{
			// After close, alive is false, so every press resolves to not held.
			boolean nextHeld = pressed && alive;
			if (held == nextHeld) { return; }
			held = nextHeld; captureEpoch++; captureLock.notifyAll();
			// On release, the active line is closed off-thread, which also ends the capture
			// thread's blocked read.
			if (!nextHeld) { line = captureLine; }
		}
		if (line != null) { closeLater(line::close); }
	}

	/**
	 * Clamped then scaled: 150 gives 1.0, -5 gives 0.0 and 40 gives 0.4.
	 */
	public void setVolume(int percent) { volume = Math.max(0, Math.min(100, percent)) / 100f; }

	public void setDeafened(boolean value)
	{
		deafened = value;
		// Queued audio is dropped, and receive rejects new frames while deafened.
		if (value) { clear(); }
	}

	public void clear() { synchronized (playbackLock) { streams.clear(); } }

	public void remove(int playerId) { synchronized (playbackLock) { streams.remove(playerId); } }

	public void receive(int playerId, float gain, byte[] frame)
	{
		// Frames must be exactly 640 bytes, the gain finite and in (0, 1], and the id positive;
		// anything else is silently dropped.
		if (!alive || deafened || playerId <= 0 || frame.length != FRAME || !Float.isFinite(gain) || gain <= 0 || gain > 1) { return; }
		synchronized (playbackLock)
		{
			// Once 64 players are queued, frames from new players are dropped, while known players
			// keep queueing.
			if (!streams.containsKey(playerId) && streams.size() >= MAX_PLAYERS) { return; }
			ArrayDeque<Chunk> queue = streams.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
			// Keeps the newest frames: with 4 already queued, the oldest is removed before the
			// fifth is added.
			while (queue.size() >= MAX_QUEUED_PER_PLAYER) { queue.removeFirst(); }
			// Cloned, so the caller can reuse its buffer.
			queue.addLast(new Chunk(frame.clone(), gain));
			playbackLock.notifyAll();
		}
	}

	private void capture()
	{
		while (alive)
		{
			long epoch;
			// Sleeps until held; the epoch read here marks this press.
			try { synchronized (captureLock) { while (alive && !held) { captureLock.wait(); } if (!alive) { return; } epoch = captureEpoch; } }
			catch (InterruptedException cancelled) { return; }
			TargetDataLine line = null;
			int activeFrames = 0;
			try
			{
				line = (TargetDataLine) line(microphone, true);
				line.open(FORMAT, FRAME * 4);
				synchronized (captureLock)
				{
					// If the key was released or pressed again while the line was opening, the
					// line is abandoned, and the finally block still closes it.
					if (!alive || !held || epoch != captureEpoch) { continue; }
					// Published under the lock, so setHeld always sees the line that was actually
					// started.
					captureLine = line; line.start();
				}
				while (alive && held && epoch == captureEpoch)
				{
					byte[] frame = new byte[FRAME]; int filled = 0;
					while (filled < FRAME && alive && held && epoch == captureEpoch)
					{
						int read = line.read(frame, filled, FRAME - filled);
						// A read of zero or less, as after the line is closed, ends the frame; the
						// partial frame is then discarded.
						if (read <= 0) { break; } filled += read;
					}
					if (!alive || !held || epoch != captureEpoch || filled != FRAME) { break; }
					// keep sending a few frames after speech drops below the threshold
					if (rms(frame) >= 200) { activeFrames = 8; }
					// A loud frame sets the counter to 8 and is sent, so it and up to seven
					// quieter frames after it go out, 8 × 20 ms = 160 ms. Quiet frames before any
					// speech are never sent.
					if (activeFrames > 0) { send.accept(frame); activeFrames--; }
				}
			}
			catch (Exception error)
			{
				// Errors after a release or re-press come from the line being closed and are not
				// reported; only a failure during the current press releases the key and reports.
				if (alive && held && epoch == captureEpoch)
				{
					setHeld(false);
					failed.accept("Cannot open the selected microphone. Choose a device and enable voice again.");
				}
			}
			finally { if (line != null) { line.close(); } if (captureLine == line) { captureLine = null; } }
		}
	}

	private void playback()
	{
		try
		{
			while (alive)
			{
				// One frame from each player with queued audio makes up one mixing step.
				List<byte[]> mixFrames = new ArrayList<>(); List<Float> gains = new ArrayList<>();
				synchronized (playbackLock)
				{
					long now = System.nanoTime();
					for (Iterator<ArrayDeque<Chunk>> players = streams.values().iterator(); players.hasNext();)
					{
						ArrayDeque<Chunk> queue = players.next();
						// A frame is stale once it was queued more than 200 ms before now.
						while (!queue.isEmpty() && queue.peekFirst().time < now - STALE_NANOS) { queue.removeFirst(); }
						if (queue.isEmpty()) { players.remove(); continue; }
						Chunk next = queue.removeFirst(); mixFrames.add(next.pcm); gains.add(next.gain);
					}
					// With no audio and no open speaker, waits up to 20 ms or until receive
					// notifies. Once the line is open, the loop keeps writing, silence when empty,
					// and the blocking write paces it at playback speed.
					if (mixFrames.isEmpty() && playbackLine == null) { playbackLock.wait(20); continue; }
				}
				if (!alive) { return; }
				if (playbackLine == null)
				{
					SourceDataLine line = (SourceDataLine) line(speaker, false);
					// Stored before open, so close() can find and close the line even while it is
					// opening.
					playbackLine = line; line.open(FORMAT, FRAME * 4);
					if (!alive) { line.close(); return; }
					line.start();
				}
				float[] weights = new float[gains.size()];
				for (int i = 0; i < weights.length; i++) { weights[i] = gains.get(i); }
				// While deafened, silence is written instead of a mix.
				byte[] output = deafened ? new byte[FRAME] : mix(mixFrames, weights, volume);
				playbackLine.write(output, 0, output.length);
			}
		}
		catch (InterruptedException cancelled) { Thread.currentThread().interrupt(); }
		catch (Exception error) { if (alive) { failed.accept("Cannot play voice audio. Choose a speaker and enable voice again."); } }
		finally { if (playbackLine != null) { playbackLine.close(); } }
	}

	public static double rms(byte[] frame)
	{
		if (frame.length != FRAME) { throw new IllegalArgumentException("Unexpected audio frame length."); }
		double total = 0;
		for (int i = 0; i < FRAME; i += 2)
		{
			// Little-endian: the low byte is masked to unsigned and the high byte sign-extends, so
			// bytes 0x10, 0xFF give 0xFFFFFF10, which is -240.
			short sample = (short) (frame[i] & 0xff | frame[i + 1] << 8);
			total += (double) sample * sample;
		}
		// Divides by the 320 samples in one frame.
		return Math.sqrt(total / (FRAME / 2));
	}

	public static byte[] mix(List<byte[]> frames, float[] gains, float localVolume)
	{
		// Every input is checked before mixing starts, so a bad frame throws instead of producing
		// a partial mix.
		if (frames.size() != gains.length || frames.size() > MAX_PLAYERS
			|| !Float.isFinite(localVolume) || localVolume < 0 || localVolume > 1)
		{
			throw new IllegalArgumentException("Invalid audio mix.");
		}
		for (int f = 0; f < frames.size(); f++)
		{
			if (frames.get(f).length != FRAME || !Float.isFinite(gains[f]) || gains[f] < 0 || gains[f] > 1)
			{
				throw new IllegalArgumentException("Invalid audio source.");
			}
		}
		byte[] mixed = new byte[FRAME];
		for (int sample = 0; sample < FRAME; sample += 2)
		{
			double total = 0;
			for (int f = 0; f < frames.size(); f++)
			{
				byte[] source = frames.get(f);
				short value = (short) (source[sample] & 0xff | source[sample + 1] << 8);
				// Example: two sources at 20000 with gain 1 and volume 1 sum to 40000, which is
				// clamped to 32767.
				total += value * gains[f];
			}
			int value = (int) Math.round(total * localVolume);
			value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
			// Stored little-endian, low byte first; the cast keeps only the low 8 bits of each
			// part.
			mixed[sample] = (byte) value;
			mixed[sample + 1] = (byte) (value >>> 8);
		}
		return mixed;
	}

	@Override
	public void close()
	{
		// Only the first call does anything.
		if (!closed.compareAndSet(false, true)) { return; }
		alive = false;
		setHeld(false);
		clear();
		// Wakes both threads so they see alive is false.
		synchronized (captureLock) { captureLock.notifyAll(); }
		synchronized (playbackLock) { playbackLock.notifyAll(); }
		TargetDataLine microphoneLine = captureLine; SourceDataLine speakerLine = playbackLine;
		closeLater(() -> { if (microphoneLine != null) { microphoneLine.close(); } if (speakerLine != null) { speakerLine.close(); } });
		// shutdown still runs the close task already queued, then the closer thread exits.
		lineCloser.shutdown();
		// Interrupts break any wait; capture returns on InterruptedException, and playback
		// restores the interrupt flag and exits.
		captureThread.interrupt();
		playbackThread.interrupt();
	}

	private void closeLater(Runnable task)
	{
		// Once the closer is shut down, new tasks are rejected and skipped.
		try { lineCloser.execute(task); } catch (RejectedExecutionException ignored) { }
	}

	private static Thread daemon(String name, Runnable task)
	{
		Thread thread = new Thread(task, name); thread.setDaemon(true); return thread;
	}
}
