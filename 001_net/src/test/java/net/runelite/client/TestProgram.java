/*
 * Starts the headless program for a test, with user.home and lanvitix.home pointed at the test's
 * folder. Console commands and injector lookups pass through to it. restart reuses the same
 * folder, and close shuts the program down and puts the system properties back. render, count and
 * collect are helpers for checks on images and components.
 */
package net.runelite.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

/** The headless program started for a test with its settings and user home in the test's folder. */
public final class TestProgram implements AutoCloseable
{
	private final Path home;
	private final String userHome;
	private RuneLite program;

	private TestProgram(Path home) throws Exception
	{
		this.home = home;
		// The old user.home is stored so close can put it back for later tests.
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		System.setProperty("lanvitix.home", home.toString());
		program = RuneLite.start(true);
	}

	public static TestProgram start(Path home) throws Exception
	{
		return new TestProgram(home);
	}

	public String execute(String line)
	{
		return program.execute(line);
	}

	public <T> T get(Class<T> type)
	{
		return program.getInjector().getInstance(type);
	}

	/** Stops the program and starts it again on the same settings folder. */
	public void restart() throws Exception
	{
		// The system properties are still set here, so the new instance reads the same settings
		// folder.
		program.shutdown();
		program = RuneLite.start(true);
	}

	public BufferedImage render() throws Exception
	{
		File file = home.resolve("frame.png").toFile();
		program.execute("render " + file);
		return ImageIO.read(file);
	}

	/** The pixels of the colour (0xRRGGBB) in the image. */
	public static int count(BufferedImage image, int rgb)
	{
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++)
		{
			for (int x = 0; x < image.getWidth(); x++)
			{
				// The alpha byte is masked off, so only the RGB value is compared.
				n += (image.getRGB(x, y) & 0xFFFFFF) == rgb ? 1 : 0;
			}
		}
		return n;
	}

	/** Adds the container's components at any depth, each before its own children. */
	public static void collect(Container container, List<Component> parts)
	{
		for (Component child : container.getComponents())
		{
			parts.add(child);
			if (child instanceof Container)
			{
				// Recursion goes depth first, so each parent is added before its own subtree.
				collect((Container) child, parts);
			}
		}
	}

	@Override
	public void close() throws Exception
	{
		program.shutdown();
		// close resets the properties only after shutdown, so shutdown still writes to the test
		// folder.
		System.clearProperty("lanvitix.home");
		System.setProperty("user.home", userHome);
	}
}
