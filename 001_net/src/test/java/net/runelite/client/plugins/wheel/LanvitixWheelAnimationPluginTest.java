/*
 * Builds a wheel interface through widget commands and checks what the wheel plugin does with it.
 * The interface has four frame sprites, a reward list holding three items, and a scrollbar child.
 * Creating the scrollbar must run script 72 and set the list's scroll height. A hidden text child
 * carrying a spin command must leave only the target frame visible once the spin has finished.
 */
package net.runelite.client.plugins.wheel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.runelite.client.TestProgram;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanvitixWheelAnimationPluginTest
{
	@TempDir
	Path home;

	@Test
	void spinsToTheTargetFrameAndSizesTheRewardList() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			program.execute("login Zezima");
			program.execute("widget 5118 0 size 300 250");
			for (int frame = 32; frame <= 35; frame++)
			{
				program.execute("widget 5118 " + frame + " parent 5118:0 type 5 sprite " + frame + " size 100 100");
			}
			program.execute("widget 5118 54 parent 5118:0 pos 150 10 size 120 88");
			program.execute("widget 5118 55 parent 5118:54 type 5 item 995 size 36 32");
			program.execute("widget 5118 56 parent 5118:54 type 5 item 4151 pos 0 44 size 36 32");
			program.execute("widget 5118 57 parent 5118:54 type 5 item 1215 pos 0 88 size 36 32");
			assertEquals("script 72 [335413444, 335413302, 0]\n",
				program.execute("widget 5118 196 parent 5118:0 size 16 88 children 2").split("\n", 2)[1]);
			// The items sit 44 apart at 0, 44 and 88, and a scroll height of 132 equals three rows
			// of 44.
			assertTrue(program.execute("widget 5118 54").contains("scroll=0/132"));

			// Revision 1 spins from frame 0 to frame 3 in 100 ms; only frame 3 (child 35) stays shown.
			program.execute("widget 5118 211 parent 5118:0 type 4 hidden true text 1:0:3:100");
			// The sleep is three times the 100 ms spin, so the animation has ended before the
			// frames are read.
			program.execute("sleep 300");
			assertTrue(program.execute("widget 5118 35").contains("hidden=false"));
			for (int frame = 32; frame <= 34; frame++)
			{
				assertTrue(program.execute("widget 5118 " + frame).contains("hidden=true"));
			}
		}
	}
}
