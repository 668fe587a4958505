/*
 * Checks a zone-based kill-count display end to end through the scripted TestProgram. The player
 * logs in inside the zone and a count message arrives. The chat log then marks the line hidden and
 * the frame shows the box colour. One move out of the zone reverses both.
 */
package net.runelite.client.plugins.awakenminion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.runelite.client.TestProgram;

class AwakenMinionCounterPluginTest
{
	private static final String COUNT = "Awaken Minion KC since your last Awakener's orb: 12/200 kills.";

	@TempDir
	Path home;

	@Test
	void showsTheCountBoxInItsZoneAndHidesTheCountLine() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			program.execute("login Zezima");
			program.execute("move 3360 6560 0");
			program.execute("tick");
			program.execute("chat GAMEMESSAGE " + COUNT);
			// The chat log prints each line with two leading spaces and its type, and adds "
			// (hidden)" only while the plugin is suppressing it.
			assertEquals("  [GAMEMESSAGE] " + COUNT + "   (hidden)\n", program.execute("chatlog"));
			assertTrue(goldFramePixels(program) > 0);

			// One step out of the zone: the box goes and the line shows again.
			program.execute("move 3340 6560 0");
			// As with the first move, a tick follows the move so the zone check runs on the new
			// position before the log and frame are read.
			program.execute("tick");
			assertEquals("  [GAMEMESSAGE] " + COUNT + "\n", program.execute("chatlog"));
			assertEquals(0, goldFramePixels(program));
		}
	}

	private static int goldFramePixels(TestProgram program) throws Exception
	{
		// Counts exact matches of this colour over the whole rendered frame, so any nonzero result
		// counts as the box being drawn.
		return TestProgram.count(program.render(), 0xB8A16D);
	}
}
