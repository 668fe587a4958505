/*
 * Drives the sales side panel through a snapshot published in varps. The payload is a JSON string
 * whose UTF-8 byte length goes in one varp, the text in a varptext, and then a flag varp. The test
 * then walks the panel's Swing components on the event thread to check the texts and icons. It
 * clicks a button and checks the command sent, and finally checks that a sales chat message comes
 * back as a notification.
 */
package net.runelite.client.plugins.slayorasales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.runelite.client.TestProgram;
import net.runelite.client.ui.ClientToolbar;

class LanvitixSalesPluginTest
{
	/**
	 * One market offer of 2 whips at 1500 and one own offer of 1 at 500; the panel shows 1500 as
	 * EUR 15.00 each, so 2 cost EUR 30.00, and 500 as EUR 5.00.
	 */
	private static final String SNAPSHOT = "{\"v\":2,\"rev\":1,\"account\":\"Zezima\",\"pages\":1,\"page\":0,"
		+ "\"ownPages\":1,\"ownPage\":0,\"total\":2,\"ack\":{\"nonce\":0,\"ok\":true,\"message\":\"\"},"
		+ "\"catalog\":[{\"id\":4151,\"name\":\"Abyssal whip\",\"min\":500,\"max\":1500}],"
		+ "\"offers\":[{\"id\":\"a1\",\"seller\":\"Lynx Titan\",\"side\":\"sell\",\"item\":4151,\"price\":1500,"
		+ "\"quantity\":2,\"created\":1,\"expires\":2,\"mine\":false,\"online\":true}],"
		+ "\"mine\":[{\"id\":\"b2\",\"seller\":\"Zezima\",\"side\":\"sell\",\"item\":4151,\"price\":500,"
		+ "\"quantity\":1,\"created\":1,\"expires\":2,\"mine\":true,\"online\":true}],\"requests\":[]}";

	@TempDir
	Path home;

	@Test
	void panelShowsTheSnapshotInVarpsAndItsButtonsSendCommands() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			program.execute("login Zezima");
			// Opening the panel while logged in sends the watch command at once.
			assertEquals("Opened Lanvitix Sales\n::salesboard watch2 0 0\n", program.execute("panel Lanvitix Sales"));
			program.execute("varp 20260 1397965313");
			// The length is the UTF-8 byte count, not the character count, so it stays correct for
			// non-ASCII text.
			program.execute("varp 20262 " + SNAPSHOT.getBytes(StandardCharsets.UTF_8).length);
			program.execute("varptext 20263 " + SNAPSHOT);
			// Set last, after the length and text, and followed by a 200 ms wait so the panel has
			// time to rebuild.
			program.execute("varp 20261 1");
			program.execute("sleep 200");

			Container panel = program.get(ClientToolbar.class).getSelected().getPanel();
			List<Component> parts = new ArrayList<>();
			// The component tree is collected on the Swing event thread, and invokeAndWait blocks
			// until that is done.
			SwingUtilities.invokeAndWait(() -> TestProgram.collect(panel, parts));
			List<String> texts = new ArrayList<>();
			int icons = 0;
			for (Component part : parts)
			{
				// Only text components and buttons add text, so a JLabel's text is never checked;
				// labels count only through their icon.
				if (part instanceof JTextComponent)
				{
					texts.add(((JTextComponent) part).getText());
				}
				else if (part instanceof AbstractButton)
				{
					texts.add(((AbstractButton) part).getText());
				}
				icons += part instanceof JLabel && ((JLabel) part).getIcon() != null ? 1 : 0;
			}
			assertTrue(texts.containsAll(List.of("2 active listings", "Seller: Lynx Titan (online)",
				"EUR 15.00 each | Total EUR 30.00", "1 / 6 active listings", "EUR 5.00 each | Total EUR 5.00")), texts.toString());
			// The market row and the own row each show the item's icon.
			assertEquals(2, icons);

			AbstractButton interested = (AbstractButton) parts.stream()
				.filter(part -> part instanceof AbstractButton && "I'm interested".equals(((AbstractButton) part).getText()))
				.findFirst().orElseThrow();
			SwingUtilities.invokeAndWait(interested::doClick);
			program.execute("sleep 100");
			// (?s) lets the dots span lines, so the request for offer a1 may appear anywhere in
			// the script output.
			assertTrue(program.execute("scripts").matches("(?s).*::salesboard request a1 \\d+\n.*"));

			String request = "[Sales] Lynx Titan wants to buy your Abyssal whip. Contact them to arrange the trade.";
			// The chat command returns what the plugin raised, which here is the message as a
			// notification.
			assertEquals("[notification] " + request + "\n", program.execute("chat GAMEMESSAGE " + request));
		}
	}
}
