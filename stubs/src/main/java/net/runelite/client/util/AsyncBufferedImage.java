// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.util;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;

/** An image whose pixels arrive later; callbacks run once they have. */
public class AsyncBufferedImage extends BufferedImage
{
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean loaded;

	public AsyncBufferedImage(int width, int height, int imageType)
	{
		super(width, height, imageType);
	}

	/** Runs the callback once the image has loaded, at once if it already has. */
	public void onLoaded(Runnable callback)
	{
		synchronized (listeners)
		{
			if (!loaded)
			{
				listeners.add(callback);
				return;
			}
		}
		callback.run();
	}

	/** Marks the pixels as drawn and runs the waiting callbacks, in the order they were added. */
	public void loaded()
	{
		synchronized (listeners)
		{
			loaded = true;
		}
		for (Runnable listener : listeners)
		{
			listener.run();
		}
		listeners.clear();
	}

	/** Repaints the label once the image has loaded. */
	public void addTo(JLabel label)
	{
		// This stub only repaints the label. RuneLite's version also sets the image as the label's
		// icon, both now and again once the image has loaded.
		onLoaded(label::repaint);
	}
}
