/*
 * Checks the tasks overlay fed by varps: a schema, numeric fields, two texts and their lengths,
 * then a commit. Label colours counted in the top-left show both rows, then one row hidden by
 * config. A later length that runs past the text makes the plugin refuse the whole publication.
 */
package net.runelite.client.plugins.slayoratasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import net.runelite.client.TestProgram;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanvitixTasksPluginTest
{
	private static final int SLAYER_LABEL = 0xF5D07A;
	private static final int PERK_LABEL = 0xA6DAAB;

	@TempDir
	Path home;

	@Test
	void showsThePublishedTasksInThePanel() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			program.execute("login Zezima");
			program.execute("varp 20160 " + LanvitixTaskSnapshot.SCHEMA);
			program.execute("varp 20162 50 3 0");
			program.execute("varptext 20170 Kill 50 goblins");
			program.execute("varptext 20186 Win three Pest Control games");
			// 15 and 28 are the lengths of "Kill 50 goblins" and "Win three Pest Control games".
			program.execute("varp 20165 15 28 0");
			program.execute("varp 20161 1");
			BufferedImage frame = program.render();
			assertTrue(count(frame, SLAYER_LABEL) > 0 && count(frame, PERK_LABEL) > 0, "Slayer and Perk rows");

			program.execute("config set slayoratasks showSlayer false");
			frame = program.render();
			assertEquals(0, count(frame, SLAYER_LABEL));
			assertTrue(count(frame, PERK_LABEL) > 0);

			// A name length past the published bytes reads a NUL, so the whole publication is refused.
			program.execute("varp 20166 29");
			// The commit changes to 2 so the edited values are published again.
			program.execute("varp 20161 2");
			assertEquals(0, count(program.render(), PERK_LABEL));
		}
	}

	private static int count(BufferedImage image, int rgb)
	{
		// Counts exact colour matches in a 300x200 area at the origin.
		return TestProgram.count(image.getSubimage(0, 0, 300, 200), rgb);
	}
}
