/*
 * Checks teleport hotkeys through scripted key presses. The key command prints whether the press
 * was consumed and any chat command it sent. Presses count only with canvas focus and no open
 * input dialog. A release missed while unfocused must not block the next press, and two commands
 * bound to one key send nothing.
 */
package net.runelite.client.plugins.slayorateleporthotkeys;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import net.runelite.client.TestProgram;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanvitixTeleportHotkeysPluginTest
{
	@TempDir
	Path home;

	@Test
	void aHotkeyOnTheFocusedCanvasSendsItsCommand() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			program.execute("login Zezima");
			// Without focus the press is not consumed and no command line follows.
			assertEquals("Key pressed Ctrl+H\n", press(program, "ctrl+h"), "no focus, no command");
			program.execute("focus on");
			assertEquals("Key pressed Ctrl+H (consumed)\n::home\n", press(program, "ctrl+h"));
			assertEquals("Key pressed Ctrl+T (consumed)\n::nexus\n", press(program, "ctrl+t"));
			// A release missed while the canvas had no focus does not keep the key held.
			program.execute("key press ctrl+h");
			program.execute("focus off");
			program.execute("focus on");
			assertEquals("Key pressed Ctrl+H (consumed)\n::home\n", press(program, "ctrl+h"));
			// An open input dialog blocks them.
			program.execute("varc 5 1");
			assertEquals("Key pressed Ctrl+R\n", press(program, "ctrl+r"));
			// Reset so the binding check below is not blocked by the open dialog.
			program.execute("varc 5 0");
			// Two commands on one binding: the press sends neither.
			program.execute("config set slayorateleporthotkeys recent ctrl+t");
			assertEquals("Key pressed Ctrl+T\n", press(program, "ctrl+t"));
		}
	}

	/**
	 * Returns only the press output; the release is sent so no key stays held, and its output is
	 * dropped.
	 */
	private static String press(TestProgram program, String keys)
	{
		String printed = program.execute("key press " + keys);
		program.execute("key release " + keys);
		return printed;
	}
}
