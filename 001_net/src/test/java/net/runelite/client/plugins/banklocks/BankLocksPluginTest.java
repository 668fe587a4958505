/*
 * Checks item locking through the bank's right-click menu. A locked whip survives a "Deposit
 * inventory" click while the coins go to the bank. A padlock is drawn in the whip's slot. After
 * restart() on the same temp folder, the menu offers Unlock and the padlock is still drawn, which
 * shows the lock was persisted.
 */
package net.runelite.client.plugins.banklocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.runelite.client.TestProgram;

class BankLocksPluginTest
{
	/**
	 * A menu entry for the whip (item 4151) that the plugin answers by adding a Lock or Unlock
	 * option; reused before and after the restart.
	 */
	private static final String EXAMINE_WHIP = "menu add Examine | Abyssal whip | 1 983043 10 CC_OP 4151";

	@TempDir
	Path home;

	@Test
	void lockedItemsStayInTheInventoryAndTheLockOutlivesARestart() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			openBank(program);
			// The menu command returns the built menu, and the plugin's option must be entry 1.
			assertTrue(program.execute(EXAMINE_WHIP).contains("1: Lock Abyssal whip"));
			program.execute("menu click Lock");
			assertTrue(padlockDrawn(program));

			program.execute("menu add Deposit inventory | | -1 786476 1 CC_OP");
			program.execute("menu click Deposit inventory");
			// Slot 0 was coins and slot 1 the whip: after depositing, slot 0 is empty and the whip
			// stays in slot 1.
			assertTrue(program.execute("items inventory")
				.startsWith("inventory: [Item(id=-1, quantity=0), Item(id=4151, quantity=1), Item(id=-1, quantity=0)"));
			// The bank received only the 1000 coins, so the locked whip was held back rather than
			// deposited.
			assertEquals("bank: [Item(id=995, quantity=1000)]\n", program.execute("items bank"));

			// A second start with the same settings folder.
			program.restart();
			openBank(program);
			assertTrue(program.execute(EXAMINE_WHIP).contains("1: Unlock Abyssal whip"));
			assertTrue(padlockDrawn(program));
		}
	}

	/**
	 * Logs in and rebuilds the bank and inventory widgets each time, because restart() starts a
	 * fresh client that keeps only the settings folder.
	 */
	private static void openBank(TestProgram program)
	{
		program.execute("login Zezima");
		program.execute("widget 12 1 size 488 300");
		program.execute("widget 15 3 pos 550 200 size 168 260 inv inventory");
		program.execute("items inventory 995x1000 4151");
	}

	/** The padlock's gold in the whip's slot (the second slot, at 592,200). */
	private static boolean padlockDrawn(TestProgram program) throws Exception
	{
		// Only a 36x32 cell at the slot is searched, so the same colour elsewhere on screen cannot
		// satisfy the check.
		return TestProgram.count(program.render().getSubimage(592, 200, 36, 32), 0xF5C74B) > 0;
	}
}
