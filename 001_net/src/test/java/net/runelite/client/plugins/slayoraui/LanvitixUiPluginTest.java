/*
 * Drives a running program through text commands to check how the Lanvitix UI plugin rearranges
 * widgets after login. The test builds a side panel with a title child, then reads the orb the
 * plugin adds through the panel's #80 child. It also checks that tab widget 629:26 moved and that
 * sprite widget 844:133 became an item. Shrinking the panel must hide the orb, and disabling the
 * plugin must return every widget to the state the commands built.
 */
package net.runelite.client.plugins.slayoraui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.runelite.client.TestProgram;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanvitixUiPluginTest
{
	@TempDir
	Path home;

	@Test
	void laysOutTheTabsAndPutsTheBattlePassOrbUnderTheEventTitle() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			program.execute("login Zezima");
			program.execute("widget 629 26 size 40 36");
			program.execute("widget 844 133 type 5 sprite 900");
			program.execute("widget 160 0 pos 560 10 size 60 200");
			program.execute("widget 160 25 parent 160:0 type 4 pos 0 100 size 60 20 text Event");
			// The title sits at y 100 and is 20 high, so the orb is expected at 100 + 20 = 120
			// inside the panel; adding the panel's 560,10 gives bounds 560,130.
			String orb = program.execute("widget 160 0 #80");
			assertTrue(orb.contains("pos=0,120 size=26x26 bounds=560,130 26x26 item=-1 quantity=0 sprite="
				+ LanvitixUiPlugin.BATTLE_PASS_SPRITE), orb);
			assertTrue(orb.contains(" actions=[Open battlepass, Buy battlepass]"), orb);
			// Before the plugin runs this tab sits at 0,0, as the check after disabling shows, so
			// 142,0 is the plugin's offset.
			assertTrue(program.execute("widget 629 26").contains("pos=142,0"));
			assertTrue(program.execute("widget 844 133").contains("item=30460 quantity=1 sprite=-1"));

			// A panel too short for the orb hides it; stopping the plugin puts everything back.
			assertTrue(program.execute("widget 160 0 size 60 140").contains("children=1 dynamic"));
			assertTrue(program.execute("widget 160 0 #80").contains("hidden=true"));
			program.execute("disable Lanvitix UI");
			assertTrue(program.execute("widget 160 0").contains("children=0 dynamic"));
			assertTrue(program.execute("widget 629 26").contains("pos=0,0"));
			assertTrue(program.execute("widget 844 133").contains("item=-1 quantity=0 sprite=900"));
		}
	}
}
