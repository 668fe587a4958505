// Stand-in for the host machine's sound device: a microphone and a speaker for javax.sound where it finds no line.
package lanvitix.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Registered in META-INF/services, after the platform's own providers, so javax.sound picks it only
 * where the machine has no line of its own. Lines carry 16-bit signed little-endian mono at any rate
 * and run in real time. Settings: lanvitix.sound.microphone, a WAV file played in a loop or
 * "tone:HZ" (default tone:440); lanvitix.sound.speaker, a WAV file each speaker line writes what it
 * plays to, with the line's sample rate added to its name (default lanvitix-speaker.wav in the
 * temporary folder).
 */
public final class SoundDevice extends MixerProvider
{
	private static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "Lanvitix stand-in",
		"Microphone from a WAV file or a tone, speaker to a WAV file", "1.0")
	{
	};
	private static final AudioFormat FORMATS = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
		AudioSystem.NOT_SPECIFIED, 16, 1, 2, AudioSystem.NOT_SPECIFIED, false);
	private static final DataLine.Info MICROPHONE = new DataLine.Info(TargetDataLine.class, FORMATS);
	private static final DataLine.Info SPEAKER = new DataLine.Info(SourceDataLine.class, FORMATS);
	private static final Device DEVICE = new Device();

	@Override
	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[]{INFO};
	}

	@Override
	public Mixer getMixer(Mixer.Info info)
	{
		if (info != null && info != INFO)
		{
			throw new IllegalArgumentException("Not a mixer of this provider: " + info);
		}
		return DEVICE;
	}

	private abstract static class Base implements Line
	{
		volatile boolean open;

		/**
		 * Listeners are dropped, so no LineEvent for open, close, start or stop ever reaches them,
		 * whereas a javax.sound line calls each registered listener's update method on such
		 * changes.
		 */
		@Override
		public void addLineListener(LineListener listener)
		{
		}

		@Override
		public void removeLineListener(LineListener listener)
		{
		}

		@Override
		public boolean isOpen()
		{
			return open;
		}

		@Override
		public Control[] getControls()
		{
			return new Control[0];
		}

		@Override
		public boolean isControlSupported(Control.Type control)
		{
			return false;
		}

		@Override
		public Control getControl(Control.Type control)
		{
			throw new IllegalArgumentException("Unsupported control: " + control);
		}
	}

	private static final class Device extends Base implements Mixer
	{
		@Override
		public Mixer.Info getMixerInfo()
		{
			return INFO;
		}

		@Override
		public Line.Info[] getSourceLineInfo()
		{
			return new Line.Info[]{SPEAKER};
		}

		@Override
		public Line.Info[] getTargetLineInfo()
		{
			return new Line.Info[]{MICROPHONE};
		}

		@Override
		public Line.Info[] getSourceLineInfo(Line.Info info)
		{
			return info.matches(SPEAKER) ? getSourceLineInfo() : new Line.Info[0];
		}

		@Override
		public Line.Info[] getTargetLineInfo(Line.Info info)
		{
			return info.matches(MICROPHONE) ? getTargetLineInfo() : new Line.Info[0];
		}

		@Override
		public boolean isLineSupported(Line.Info info)
		{
			return info.matches(SPEAKER) || info.matches(MICROPHONE);
		}

		@Override
		public Line getLine(Line.Info info) throws LineUnavailableException
		{
			if (info.matches(SPEAKER))
			{
				return new Speaker();
			}
			if (info.matches(MICROPHONE))
			{
				return new Microphone();
			}
			throw new IllegalArgumentException("Unsupported line: " + info);
		}

		/** Any number of lines, so the speaker also counts as mixing. */
		@Override
		public int getMaxLines(Line.Info info)
		{
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		@Override
		public Line[] getSourceLines()
		{
			// Always empty, even while lines of this device are open; a javax.sound Mixer lists
			// its open source lines here, and its open target lines in getTargetLines below.
			return new Line[0];
		}

		@Override
		public Line[] getTargetLines()
		{
			return new Line[0];
		}

		@Override
		public void synchronize(Line[] lines, boolean maintainSync)
		{
			throw new IllegalArgumentException("Synchronization is not supported.");
		}

		@Override
		public void unsynchronize(Line[] lines)
		{
			throw new IllegalArgumentException("Synchronization is not supported.");
		}

		@Override
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
		{
			return false;
		}

		@Override
		public Line.Info getLineInfo()
		{
			return new Line.Info(Mixer.class);
		}

		@Override
		public void open()
		{
			open = true;
		}

		@Override
		public void close()
		{
			open = false;
		}
	}

	/**
	 * A line's clock: frames that passed in real time while started. The microphone hands out data
	 * only once it has passed, and the speaker takes no more than one buffer ahead of it.
	 */
	private abstract static class Stream extends Base implements DataLine
	{
		AudioFormat format = new AudioFormat(44_100, 16, 1, true, false);
		int bufferBytes;
		long position;
		private long clock, startedAt;
		private boolean running;

		abstract void opened() throws LineUnavailableException;

		abstract void closed();

		synchronized long elapsed()
		{
			return running ? clock + (long) ((System.nanoTime() - startedAt) * (double) format.getFrameRate() / 1e9) : clock;
		}

		/** Restarts the clock at the given frame, as when a speaker's buffer runs empty. */
		synchronized void rebase(long frames)
		{
			clock = frames;
			startedAt = System.nanoTime();
		}

		/** Waits until the clock reaches the frame; false when stopped or closed first. */
		boolean awaitClock(long frame)
		{
			while (open && isRunning())
			{
				long ahead = frame - elapsed();
				if (ahead <= 0)
				{
					return true;
				}
				try
				{
					Thread.sleep(Math.max(1, ahead * 1000 / (long) format.getFrameRate()));
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return false;
				}
			}
			return false;
		}

		int bufferFrames()
		{
			return bufferBytes / format.getFrameSize();
		}

		public synchronized void open(AudioFormat requested, int bufferSize) throws LineUnavailableException
		{
			if (open)
			{
				return;
			}
			format = requested;
			// Half a second by default; at least one frame, whole frames only.
			int frameSize = requested.getFrameSize();
			int bytes = bufferSize > 0 ? bufferSize : (int) requested.getFrameRate() / 2 * frameSize;
			bufferBytes = Math.max(frameSize, bytes - bytes % frameSize);
			position = 0;
			clock = 0;
			opened();
			open = true;
		}

		public void open(AudioFormat requested) throws LineUnavailableException
		{
			open(requested, AudioSystem.NOT_SPECIFIED);
		}

		public void open() throws LineUnavailableException
		{
			open(format);
		}

		@Override
		public synchronized void close()
		{
			if (!open)
			{
				return;
			}
			stop();
			open = false;
			closed();
		}

		@Override
		public synchronized void start()
		{
			if (!open || running)
			{
				return;
			}
			startedAt = System.nanoTime();
			running = true;
		}

		@Override
		public synchronized void stop()
		{
			if (!running)
			{
				return;
			}
			clock = elapsed();
			running = false;
		}

		@Override
		public synchronized boolean isRunning()
		{
			return running;
		}

		@Override
		public boolean isActive()
		{
			return isRunning();
		}

		@Override
		public AudioFormat getFormat()
		{
			return format;
		}

		@Override
		public int getBufferSize()
		{
			return bufferBytes;
		}

		// Not called by this repository's code.
		@Override
		public int available()
		{
			// Throws, as drain and the position methods below do, whereas a javax.sound DataLine
			// reports the bytes available and the frame positions, and its drain blocks until the
			// queued data has played.
			throw new UnsupportedOperationException();
		}

		@Override
		public void drain()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void flush()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public long getLongFramePosition()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public int getFramePosition()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public long getMicrosecondPosition()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public float getLevel()
		{
			return AudioSystem.NOT_SPECIFIED;
		}
	}

	private static final class Microphone extends Stream implements TargetDataLine
	{
		private byte[] recording;
		private int cursor;
		private double frequency;

		/** Loads the WAV file of the setting in the line's format, or sets up the tone. */
		@Override
		void opened() throws LineUnavailableException
		{
			String source = System.getProperty("lanvitix.sound.microphone", "tone:440");
			recording = null;
			cursor = 0;
			if (source.startsWith("tone:"))
			{
				frequency = Double.parseDouble(source.substring(5));
				return;
			}
			try (AudioInputStream file = AudioSystem.getAudioInputStream(new File(source));
				AudioInputStream converted = AudioSystem.getAudioInputStream(format, file))
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				converted.transferTo(bytes);
				recording = bytes.toByteArray();
				if (recording.length < format.getFrameSize())
				{
					throw new LineUnavailableException("The microphone file " + source + " holds no sound.");
				}
			}
			catch (IOException | javax.sound.sampled.UnsupportedAudioFileException | IllegalArgumentException e)
			{
				LineUnavailableException failure = new LineUnavailableException("Cannot read the microphone file " + source);
				failure.initCause(e);
				throw failure;
			}
		}

		@Override
		void closed()
		{
			recording = null;
		}

		/** Blocks until the requested frames have been captured, or the line stops or closes. */
		@Override
		public int read(byte[] data, int offset, int length)
		{
			int frameSize = format.getFrameSize();
			// A length that is not whole frames is not rejected: frames rounds down, yet the loop
			// below still fills all length bytes, whereas TargetDataLine.read throws
			// IllegalArgumentException for such a length.
			int frames = length / frameSize;
			long first;
			synchronized (this)
			{
				first = position;
			}
			if (frames == 0 || !awaitClock(first + frames))
			{
				return 0;
			}
			synchronized (this)
			{
				if (!open)
				{
					return 0;
				}
				for (int i = 0; i < length; i += 2)
				{
					int sample;
					if (recording != null)
					{
						sample = recording[cursor] & 0xff | recording[cursor + 1] << 8;
						cursor = (cursor + 2) % (recording.length - recording.length % 2);
					}
					else
					{
						sample = (int) Math.round(10_000 * Math.sin(2 * Math.PI * frequency * (position + i / 2) / format.getFrameRate()));
					}
					data[offset + i] = (byte) sample;
					data[offset + i + 1] = (byte) (sample >> 8);
				}
				position += frames;
			}
			return length;
		}

		@Override
		public Line.Info getLineInfo()
		{
			return MICROPHONE;
		}
	}

	private static final class Speaker extends Stream implements SourceDataLine
	{
		private RandomAccessFile output;

		/** Starts a WAV file named after the setting and the line's sample rate. */
		@Override
		void opened() throws LineUnavailableException
		{
			String setting = System.getProperty("lanvitix.sound.speaker",
				new File(System.getProperty("java.io.tmpdir"), "lanvitix-speaker.wav").getPath());
			String base = setting.toLowerCase().endsWith(".wav") ? setting.substring(0, setting.length() - 4) : setting;
			File file = new File(base + "-" + (int) format.getSampleRate() + ".wav");
			try
			{
				output = new RandomAccessFile(file, "rw");
				output.setLength(0);
				int rate = (int) format.getSampleRate();
				output.writeBytes("RIFF");
				output.writeInt(Integer.reverseBytes(36));
				output.writeBytes("WAVEfmt ");
				output.writeInt(Integer.reverseBytes(16));
				output.writeShort(Short.reverseBytes((short) 1));
				output.writeShort(Short.reverseBytes((short) 1));
				output.writeInt(Integer.reverseBytes(rate));
				output.writeInt(Integer.reverseBytes(rate * 2));
				output.writeShort(Short.reverseBytes((short) 2));
				output.writeShort(Short.reverseBytes((short) 16));
				output.writeBytes("data");
				output.writeInt(0);
			}
			catch (IOException e)
			{
				closed();
				LineUnavailableException failure = new LineUnavailableException("Cannot write the speaker file " + file);
				failure.initCause(e);
				throw failure;
			}
		}

		@Override
		void closed()
		{
			try
			{
				if (output != null)
				{
					output.close();
				}
			}
			catch (IOException ignored)
			{
			}
			output = null;
		}

		/**
		 * Appends to the file and keeps its sizes current, so it can be read while playing. Blocks
		 * while more than a buffer is waiting to be played, as a device does.
		 */
		@Override
		public int write(byte[] data, int offset, int length)
		{
			int frameSize = format.getFrameSize();
			long end;
			synchronized (this)
			{
				if (!open)
				{
					return 0;
				}
				// A buffer that ran empty starts playing again from what is written now.
				if (isRunning() && elapsed() > position)
				{
					rebase(position);
				}
				// A length that is not whole frames is not rejected, whereas SourceDataLine.write
				// throws IllegalArgumentException for one; all its bytes go to the file, but
				// position counts only the whole frames.
				end = position + length / frameSize;
			}
			if (end - bufferFrames() > elapsed() && !awaitClock(end - bufferFrames()))
			{
				return 0;
			}
			synchronized (this)
			{
				if (!open)
				{
					return 0;
				}
				try
				{
					long size = output.length();
					output.seek(size);
					output.write(data, offset, length);
					int dataBytes = (int) (size + length - 44);
					output.seek(4);
					output.writeInt(Integer.reverseBytes(36 + dataBytes));
					output.seek(40);
					output.writeInt(Integer.reverseBytes(dataBytes));
				}
				catch (IOException e)
				{
					return 0;
				}
				position += length / frameSize;
			}
			return length;
		}

		/** Drops what is waiting to be played; the file keeps what was written. */
		@Override
		public synchronized void flush()
		{
			if (position > elapsed())
			{
				rebase(position);
			}
		}

		@Override
		public Line.Info getLineInfo()
		{
			return SPEAKER;
		}
	}
}
