/*
 * Tests how client preferences are saved to disk. A burst of config changes is written once, after
 * a short quiet period. The stored client bounds survive a restart. The second test runs headless,
 * so it sets the bounds field and calls the save method through reflection.
 */
package lanvitix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.runelite.client.TestProgram;
import net.runelite.client.ui.ClientUI;

class ClientPreferencePersistenceTest
{
	@TempDir
	Path home;

	@Test
	void aBurstOfChangesIsWrittenOnceShortlyAfterTheLast() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			Path file = home.resolve("settings.properties");
			program.execute("config set slayoraboosttimers iconSize 40");
			program.execute("config set slayoraboosttimers iconSize 48");
			// 150 ms after the last change falls inside the 300 ms wait, so the new value must not
			// be in the file yet.
			Thread.sleep(150);
			// Still within the 300 ms after the last change: nothing written yet.
			assertFalse(Files.exists(file) && Files.readString(file).contains("iconSize=48"));
			// By this point 750 ms have passed since the last change, well after the write.
			Thread.sleep(600);
			assertTrue(Files.readString(file).contains("slayoraboosttimers.iconSize=48"));
		}
	}

	/**
	 * Headless there is no frame, so the frame's part (moving it, reopening it at the stored
	 * bounds) is not run here; the window members this class reaches by reflection are, as it
	 * reaches them when the user has moved the frame.
	 */
	@Test
	void boundsSavedThroughTheWindowsMembersComeBackAfterARestart() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			ClientUI ui = program.get(ClientUI.class);
			// Without a showing frame both calls leave the settings alone.
			SwingUtilities.invokeAndWait(() ->
			{
				ClientPreferencePersistence.clientShown(ui);
				ClientPreferencePersistence.normalBoundsCaptured(ui);
			});
			// Checks that neither call stored bounds when no frame was showing.
			assertEquals("runelite.clientBounds is not set\n", program.execute("config get runelite clientBounds"));

			Field lastNormal = ClientUI.class.getDeclaredField("lastNormalBounds");
			lastNormal.setAccessible(true);
			// The stored bounds are written as four numbers separated by colons.
			lastNormal.set(ui, "100:80:1100:600");
			Method save = ClientUI.class.getDeclaredMethod("saveClientBoundsConfig");
			save.setAccessible(true);
			save.invoke(ui);
			// The restart reloads the settings from the same folder, so the value must come back
			// from disk.
			program.restart();
			assertEquals("runelite.clientBounds = 100:80:1100:600\n", program.execute("config get runelite clientBounds"));
		}
	}
}
