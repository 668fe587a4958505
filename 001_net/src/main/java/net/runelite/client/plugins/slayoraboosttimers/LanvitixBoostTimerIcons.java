/*
 * Supplies the picture and label text for one timer badge. Two definitions use skill images
 * bundled on the classpath; every other definition asks ItemManager for its item image. Labels
 * come from TimerState: indefinite states supply their own text, and timed states are reduced to
 * one whole unit.
 */
package net.runelite.client.plugins.slayoraboosttimers;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.runelite.client.game.ItemManager;

final class LanvitixBoostTimerIcons
{
	/**
	 * The images load once, the first time image() meets either of the two definitions. A missing
	 * or undecodable resource throws IllegalStateException from the static initialiser, which the
	 * JVM reports as ExceptionInInitializerError.
	 */
	private static final class Artwork
	{
		static final BufferedImage FIREMAKING = read("/skill_icons/firemaking.png");
		static final BufferedImage SLAYER = read("/skill_icons/slayer.png");

		private static BufferedImage read(String resource)
		{
			try (InputStream input = LanvitixBoostTimerIcons.class.getResourceAsStream(resource))
			{
				if (input == null)
				{
					throw new IllegalStateException("Missing bundled skill artwork: " + resource);
				}
				BufferedImage image = ImageIO.read(input);
				if (image == null)
				{
					throw new IllegalStateException("Unreadable bundled skill artwork: " + resource);
				}
				return image;
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Unreadable bundled skill artwork: " + resource, e);
			}
		}
	}

	private LanvitixBoostTimerIcons()
	{
	}

	static BufferedImage image(ItemManager itemManager, TimerDefinition definition)
	{
		if (definition == TimerDefinition.EMBER_RUSH)
		{
			return Artwork.FIREMAKING;
		}
		if (definition == TimerDefinition.SLAYER_SUPERIOR_EVENT)
		{
			return Artwork.SLAYER;
		}
		return itemManager.getImage(definition.getItemId());
	}

	static String displayText(TimerState state, long now)
	{
		if (state.isIndefinite())
		{
			return state.displayText(now);
		}
		return durationText(state.remainingMillis(now));
	}

	static String durationText(long remainingMillis)
	{
		long remaining = Math.max(0L, remainingMillis);
		if (remaining >= 3_600_000L)
		{
			return remaining / 3_600_000L + "h";
		}
		if (remaining >= 60_000L)
		{
			return remaining / 60_000L + "m";
		}
		// Hours and minutes truncate, so 5,400,000 ms gives "1h" and 119,999 gives "1m". Seconds
		// round up, so 1,001 ms gives "2s", 59,500 gives "60s", and zero or negative gives "0s".
		return remaining / 1_000L + (remaining % 1_000L == 0L ? 0L : 1L) + "s";
	}
}
