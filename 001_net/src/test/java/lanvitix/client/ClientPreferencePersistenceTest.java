package lanvitix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
			assertEquals("runelite.clientBounds is not set\n", program.execute("config get runelite clientBounds"));

			Field lastNormal = ClientUI.class.getDeclaredField("lastNormalBounds");
			lastNormal.setAccessible(true);
			lastNormal.set(ui, "100:80:1100:600");
			Method save = ClientUI.class.getDeclaredMethod("saveClientBoundsConfig");
			save.setAccessible(true);
			save.invoke(ui);
			program.restart();
			assertEquals("runelite.clientBounds = 100:80:1100:600\n", program.execute("config get runelite clientBounds"));
		}
	}
}
