/*
 * Checks two behaviours of a preview interface built from scripted widgets. A model widget's
 * rotation changes over time. A scrolling task list moves by mouse wheel and by a click on its
 * down-arrow sprite. Widget dumps are read as text and matched for the rotation and scroll fields.
 */
package net.runelite.client.plugins.compcapepreview;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.runelite.client.TestProgram;

class CompCapePreviewPluginTest
{
	/**
	 * Captures the second rotation component from a widget dump, and only matches when the first
	 * component is 0 and zoom is 625.
	 */
	private static final Pattern ROTATION = Pattern.compile("rotation=0,(\\d+) zoom=625 ");

	@TempDir
	Path home;

	@Test
	void spinsThePreviewsAndScrollsTheTaskList() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			program.execute("login Zezima");
			program.execute("widget 5116 0 pos 20 20 size 480 300");
			program.execute("widget 5116 14 parent 5116:0 type 6 pos 300 20 size 80 80 item 4151");
			// The arrow sits at 212,94 inside the parent at 20,20, so on screen it covers 232..248
			// by 114..130, which the press at 240,120 hits.
			program.execute("widget 5116 128 parent 5116:0 pos 212 94 size 16 16 type 5 sprite 788");
			for (int row = 0; row < 5; row++)
			{
				program.execute("widget 5116 " + (40 + row) + " parent 5116:29 pos 0 " + row * 30 + " size 200 30 type 4 text Task " + row);
			}
			program.execute("widget 5116 29 parent 5116:0 pos 10 10 size 200 100");
			String before = rotation(program.execute("widget 5116 14"));
			program.execute("sleep 100");
			// The same dump is read 100 ms apart, and the captured angle must have changed.
			assertNotEquals(before, rotation(program.execute("widget 5116 14")));

			// Five 30-high rows and 3 of padding; a wheel notch or the down arrow scroll one row.
			program.execute("mouse wheel 100 60 1");
			assertTrue(program.execute("widget 5116 29").contains(" scroll=30/153 "));
			program.execute("mouse press 240 120");
			program.execute("mouse release 240 120");
			// The arrow asks for one more 30-pixel row, but 153 of content in a 100-high view
			// allows at most 153 - 100 = 53, so the scroll is clamped there.
			assertTrue(program.execute("widget 5116 29").contains(" scroll=53/153 "));
		}
	}

	private static String rotation(String widget)
	{
		Matcher matcher = ROTATION.matcher(widget);
		// On no match the failure message is the whole widget dump.
		assertTrue(matcher.find(), widget);
		return matcher.group(1);
	}
}
