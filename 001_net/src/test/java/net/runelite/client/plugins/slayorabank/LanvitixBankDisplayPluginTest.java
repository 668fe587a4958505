/*
 * Checks a bank display plugin against scripted objects and widgets. One object id has its actions
 * rewritten while another keeps its own. After a tick, the bank title text is replaced and a bank
 * slot's inflated quantity is corrected from the bank's real item count.
 */
package net.runelite.client.plugins.slayorabank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.runelite.client.TestProgram;

class LanvitixBankDisplayPluginTest
{
	@TempDir
	Path home;

	@Test
	void relabelsTheGalanorBankAndShowsTheRealQuantity() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			program.execute("login Zezima");
			// The object command prints the actions after plugins have processed them; only id
			// 50748 gets the new list.
			assertEquals("object 50748 actions: [Bank, Collect, Preset, Last - preset, Examine]\n",
				program.execute("object 50748 Bank|Collect|Use|Tab|Examine"));
			assertEquals("object 1234 actions: [Bank, Collect, Use, Tab, Examine]\n",
				program.execute("object 1234 Bank|Collect|Use|Tab|Examine"));

			program.execute("widget 12 3 pos 150 12 size 200 20 type 4 text Bank of Lanvitix (3)");
			program.execute("items bank 995x1000 6529x2500");
			program.execute("widget 12 13 pos 20 40 size 380 200 inv bank");
			// Slot #1 holds item 6529 but is given Integer.MAX_VALUE as its shown quantity.
			program.execute("widget 12 13 #1 quantity 2147483647");
			program.execute("tick");
			assertTrue(program.execute("widget 12 3").contains(" text=\"Bank of Galanor (3)\" "));
			// After the tick, the slot shows the bank's real count of 2500 again.
			assertTrue(program.execute("widget 12 13 #1").contains(" item=6529 quantity=2500 "));
		}
	}
}
