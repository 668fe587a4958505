/*
 * Tests that logging in to an account switches to that account's default profile, that the
 * profile's own settings replace the previous profile's, and that the switch is kept after a
 * restart.
 */
package lanvitix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.runelite.client.TestProgram;

class ClientProfileSelectionTest
{
	@TempDir
	Path home;

	@Test
	void loggingInSwitchesToTheAccountsDefaultProfileWhichStaysActiveAfterARestart() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			program.execute("config set slayoraboosttimers iconSize 40");
			assertEquals("Created profile PvM (id 1)\n", program.execute("profile create PvM"));
			program.execute("profile default PvM Zezima");
			program.execute("login Lynx Titan");
			// An account with no default keeps profile 0, and the account name is shown in lower
			// case.
			assertEquals("Active profile: default (id 0)\nAccount: lynx titan\n", program.execute("profile"));

			program.execute("login Zezima");
			String active = "";
			// The switch may not appear on the first query, so the test polls up to 50 times
			// before its assertion.
			for (int i = 0; i < 50 && !active.startsWith("Active profile: PvM"); i++)
			{
				active = program.execute("profile");
			}
			assertEquals("Active profile: PvM (id 1)\nAccount: zezima\n", active);
			// The profile's own settings replace the other's.
			assertEquals("slayoraboosttimers.iconSize is not set\n", program.execute("config get slayoraboosttimers iconSize"));

			program.restart();
			// After the restart the active profile is marked with an asterisk and lists the
			// account it is the default for.
			assertTrue(program.execute("profile list").contains("* PvM (id 1)  default for [zezima]\n"));
		}
	}
}
