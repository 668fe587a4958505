/*
 * Checks that summon messages in chat create info boxes and that matching end messages remove
 * them. Each box is shown as "tooltip text" in the order the manager lists them. An end message of
 * the other kind leaves boxes alone, and logging out clears every box.
 */
package net.runelite.client.plugins.slayorahorns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.runelite.client.TestProgram;
import net.runelite.client.ui.overlay.infobox.InfoBoxManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanvitixHornTimersPluginTest
{
	@TempDir
	Path home;

	@Test
	void summonMessagesStartAndEndTheTimerBoxes() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			// Fetched once before login; the same manager is read after each message.
			InfoBoxManager boxes = program.get(InfoBoxManager.class);
			program.execute("login Zezima");
			program.execute("chat GAMEMESSAGE You summon a <col=ff0000>melee</col> guardian.");
			// A single summon adds two boxes: the summon timer and a shared cooldown, listed in
			// that order.
			assertEquals(List.of("Guardian summon 30:00", "Horn summon cooldown 0:10"), shown(boxes));
			// An end message for the other kind changes nothing.
			program.execute("chat GAMEMESSAGE Your corrupted lanvitix has faded away.");
			assertEquals(2, shown(boxes).size());
			program.execute("chat GAMEMESSAGE Your melee guardian has faded away.");
			assertEquals(List.of("Horn summon cooldown 0:10"), shown(boxes));
			// A SPAM-type message also starts a timer, and its box is listed ahead of the
			// cooldown.
			program.execute("chat SPAM You summon Corrupted Lanvitix for one hour.");
			assertEquals(List.of("Corrupted Lanvitix summon 60:00", "Horn summon cooldown 0:10"), shown(boxes));
			program.execute("logout");
			assertEquals(List.of(), shown(boxes));
		}
	}

	private static List<String> shown(InfoBoxManager boxes)
	{
		// Joins each box's tooltip and text with one space, such as "Guardian summon 30:00".
		return boxes.getInfoBoxes().stream().map(box -> box.getTooltip() + " " + box.getText()).collect(Collectors.toList());
	}
}
