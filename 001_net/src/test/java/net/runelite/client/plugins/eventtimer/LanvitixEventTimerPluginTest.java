/*
 * Checks an event list interface built from widgets. Its tab icon sprite is swapped, its parent
 * reports no dynamic children, and the list scrolls by wheel, down-arrow click and thumb drag.
 * When the rows shrink to fit, the list returns to the top and the bottom arrow is hidden. Each
 * check reads a widget dump as text.
 */
package net.runelite.client.plugins.eventtimer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.runelite.client.TestProgram;

class LanvitixEventTimerPluginTest
{
	@TempDir
	Path home;

	@Test
	void keepsTheTabIconAndScrollsTheEventList() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			program.execute("login Zezima");
			program.execute("widget 121 96 pos 530 170 size 30 30 type 5 sprite 1030");
			program.execute("widget 239 0 pos 20 20 size 300 260 children 3");
			// Scrollbar parts relative to the parent at 20,20: track 73, top arrow 74, bottom
			// arrow 76, and thumb 78 on the track.
			program.execute("widget 239 73 parent 239:0 pos 216 26 size 16 80 type 5 sprite 792");
			program.execute("widget 239 74 parent 239:0 pos 216 10 size 16 16 type 5 sprite 773");
			program.execute("widget 239 76 parent 239:0 pos 216 106 size 16 16 type 5 sprite 788");
			program.execute("widget 239 78 parent 239:0 pos 216 26 size 16 20 type 5 sprite 790");
			for (int row = 0; row < 6; row++)
			{
				program.execute("widget 239 " + (20 + row) + " parent 239:9 pos 0 " + row * 28 + " size 200 28 type 4 text Event " + row);
			}
			// The rows are attached to 239:9 before the viewport itself is created here.
			program.execute("widget 239 9 parent 239:0 pos 10 10 size 200 112");
			assertTrue(program.execute("widget 121 96").contains(" sprite=30000 "));
			assertTrue(program.execute("widget 239 0").contains(" children=0 dynamic/"));

			// Six 28-high rows and a pixel of padding in a 112-high viewport.
			program.execute("mouse wheel 100 60 1");
			// Scroll height is 6 * 28 + 1 = 169 against a 112-high view, so scrolling can reach
			// 57; one wheel notch moves one row of 28.
			assertTrue(program.execute("widget 239 9").contains(" scroll=28/169 "));
			// The bottom arrow is at 216,106 in the parent, 236..252 by 126..142 on screen, so
			// 244,134 hits it; 28 + 28 = 56 stays below the 57 limit.
			program.execute("mouse press 244 134");
			program.execute("mouse release 244 134");
			assertTrue(program.execute("widget 239 9").contains(" scroll=56/169 "));

			// The thumb dragged 20 up and released there keeps the dragged scroll.
			program.execute("mouse press 244 80");
			program.execute("mouse drag 244 60");
			program.execute("mouse release 244 60");
			// After the release the value stays at the dragged 12 rather than jumping back to 56.
			assertTrue(program.execute("widget 239 9").contains(" scroll=12/169 "));

			// Once the rows fit, the list goes back to the top and the scrollbar hides.
			for (int row = 2; row < 6; row++)
			{
				// Leaves rows 0 and 1, 56 pixels, which fit in the 112-high view.
				program.execute("widget 239 " + (20 + row) + " hidden true");
			}
			program.execute("sleep 100");
			// The scroll height falls to the view height, 112, and the scroll resets to 0 once the
			// 100 ms wait lets the layout run.
			assertTrue(program.execute("widget 239 9").contains(" scroll=0/112 "));
			assertTrue(program.execute("widget 239 76").contains(" hidden=true "));
		}
	}
}
