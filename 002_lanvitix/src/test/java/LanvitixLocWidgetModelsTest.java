/*
 * Runs client-script opcode 2214 against a model widget and checks the console report, the drawn
 * frame and the error for a missing widget. The two stack values are a model id and a packed
 * widget id written as group:child.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.runelite.client.TestProgram;

class LanvitixLocWidgetModelsTest
{
	@TempDir
	Path home;

	@Test
	void opcode2214TurnsAWidgetIntoALocPreviewDrawnInTheFrameAndAnUnknownWidgetIsAnError() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			program.execute("login Zezima");
			// Type 6 widget at (560, 20), 150 by 150, so its centre is at (635, 95).
			program.execute("widget 164 1 type 6 pos 560 20 size 150 150");
			// The int stack printed empty shows the opcode consumed both pushed values. The widget
			// then reports model type 8 with id 1276.
			assertEquals("Opcode 2214 done; int stack []\nLoc model preview: widget 164:1 model type 8 id 1276\n",
				program.execute("script 2214 1276 164:1"));
			BufferedImage frame = program.render();
			// x = 563 is 3 pixels inside the widget's left edge, while 635 is its centre column,
			// both on the centre row 95.
			assertNotEquals(frame.getRGB(563, 95), frame.getRGB(635, 95), "the model fills the middle of the widget");

			// Both values are taken off the stack even when the widget is missing.
			assertEquals("Script error in opcode 2214: Missing loc preview widget\n",
				program.execute("script 2214 1277 164:9"));
		}
	}
}
