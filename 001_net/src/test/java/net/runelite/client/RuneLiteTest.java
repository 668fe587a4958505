/*
 * Tests the console of the headless program. It checks the plugin list, the side-bar buttons,
 * disabling a plugin and saving that change, and the reply to an unknown command.
 */
package net.runelite.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuneLiteTest
{
	@TempDir
	Path home;

	@Test
	void startsThePluginsAndDrivesThemFromTheConsole() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			String plugins = program.execute("plugins");
			assertTrue(plugins.contains("on   Lanvitix Sales\n"), plugins);
			assertTrue(plugins.contains("off  Lanvitix First Person\n"), plugins);
			// The started Sales plugin put its button in the side bar.
			assertEquals("     Lanvitix Sales\n", program.execute("panel"));

			assertEquals("Disabled Lanvitix Sales\n", program.execute("disable lanvitix sales"));
			assertEquals("", program.execute("panel"));
			// Disabling is saved in the runelite group, under the plugin's lower-case key with
			// false.
			assertEquals("runelite.lanvitixsalesplugin = false\n", program.execute("config get runelite lanvitixsalesplugin"));
			// An unknown command gives a message and does not throw.
			assertEquals("Unknown command: fly away\n", program.execute("fly away"));
		}
	}
}
