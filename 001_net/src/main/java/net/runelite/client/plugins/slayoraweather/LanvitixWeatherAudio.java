/*
 * Plays generated weather sound on a daemon worker. update() starts at most one worker per
 * generation; it opens a 16-bit mono line and loops, filling buffers through Noise with the latest
 * weather and volume, so changes apply without a restart. stop() raises the generation, closes the
 * line and interrupts the thread; the worker exits when its captured generation no longer matches.
 * If the line fails to open, unavailable is set, which blocks new workers until reset().
 */
package net.runelite.client.plugins.slayoraweather;

import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/** Procedurally generated weather ambience played on a background thread. */
public final class LanvitixWeatherAudio
{
	private static final int RATE = 22_050;

	/**
	 * Lets stop() end the loop without waiting for the thread.
	 */
	private volatile int generation;
	private volatile int weather;
	private volatile int volume;
	private volatile boolean unavailable;
	private volatile SourceDataLine line;
	private Thread worker;

	public void update(int selectedWeather, boolean enabled, int selectedVolume)
	{
		weather = selectedWeather;
		volume = Math.max(0, Math.min(100, selectedVolume));
		if (!enabled || volume == 0 || selectedWeather < 1)
		{
			stop();
			return;
		}
		// Repeated calls start nothing new; the running loop picks up weather and volume on its
		// next buffer.
		if (worker == null && !unavailable)
		{
			int current = ++generation;
			worker = new Thread(() -> play(current), "Lanvitix weather ambience");
			worker.setDaemon(true);
			worker.start();
		}
	}

	private void play(int current)
	{
		SourceDataLine output = null;
		try
		{
			AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
			output = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
			output.open(format, 8192);
			// If stop ran while the line was opening, that line is discarded.
			if (current != generation)
			{
				return;
			}
			line = output;
			output.start();

			byte[] buffer = new byte[2_048];
			Noise noise = new Noise(6002244255216714060L);
			while (current == generation)
			{
				noise.fill(buffer, weather, volume);
				// Writing blocks until the line accepts data, which paces the loop at the sample
				// rate.
				output.write(buffer, 0, buffer.length);
			}
		}
		catch (Exception | LinkageError ignored)
		{
			// Only failures in the current generation mark audio unavailable; the exception an old
			// worker gets after stop closes its line is ignored.
			if (current == generation)
			{
				unavailable = true;
			}
		}
		finally
		{
			if (output != null)
			{
				try
				{
					output.stop();
					output.close();
				}
				catch (RuntimeException ignored)
				{
				}
				// Clears the shared line only if it still points to this worker's line.
				if (line == output)
				{
					line = null;
				}
			}
		}
	}

	public boolean isUnavailable()
	{
		return unavailable;
	}

	public void reset()
	{
		stop();
		unavailable = false;
	}

	/**
	 * Returns at once when nothing is running; closing the line here releases a worker blocked in
	 * write.
	 */
	public void stop()
	{
		if (worker == null && line == null)
		{
			return;
		}
		generation++;
		Thread thread = worker;
		worker = null;
		SourceDataLine output = line;
		line = null;
		if (output != null)
		{
			try
			{
				output.stop();
				output.flush();
				output.close();
			}
			catch (RuntimeException ignored)
			{
			}
		}
		if (thread != null)
		{
			thread.interrupt();
		}
	}

	static final class Noise
	{
		private final Random random;
		private double wind;
		private double envelope;
		private long sample;

		Noise(long seed)
		{
			random = new Random(seed);
		}

		/**
		 * Each sample low-pass filters white noise into wind with factor 0.018 and moves the
		 * envelope toward rainfall times volume at 0.001 per sample, so level changes fade in; at
		 * 50% with weather 2 the target is 0.16 × 0.5 = 0.08. The gust factor swings between 0.56
		 * and 1.0 over about 10.5 s.
		 */
		void fill(byte[] buffer, int weather, int percent)
		{
			double base = Math.max(0, Math.min(100, percent)) / 100.0;
			for (int index = 0; index + 1 < buffer.length; index += 2)
			{
				double white = random.nextDouble() * 2.0 - 1.0;
				wind += (white - wind) * 0.018;
				double rainfall = weather == 2 || weather == 4 ? 0.16 : 0.055;
				if (weather == 0)
				{
					rainfall = 0;
				}
				envelope += (rainfall * base - envelope) * 0.001;
				double noise = weather == 2 || weather == 4 ? 0.65 * white + 2.5 * wind : 4.0 * wind;
				double time = sample++ / (double) RATE;
				double gust = 0.78 + 0.22 * Math.sin(time * 0.6);
				if (weather == 4)
				{
					// Weather 4 adds a 47 Hz tone for the first 4 s of every 47 s, shaped by a
					// half-sine.
					double interval = time % 47.0;
					if (interval < 4.0)
					{
						noise += 0.7 * Math.sin(time * 2.0 * Math.PI * 47.0) * Math.sin(Math.PI * interval / 4.0);
					}
				}
				short value = (short) (Math.max(-1.0, Math.min(1.0, noise * envelope * gust)) * Short.MAX_VALUE);
				// Low byte first, to match the little-endian format the line was opened with.
				buffer[index] = (byte) value;
				buffer[index + 1] = (byte) (value >> 8);
			}
		}
	}
}
