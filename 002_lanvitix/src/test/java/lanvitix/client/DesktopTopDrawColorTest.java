/*
 * Checks how `DesktopTopDrawColor` rewrites text and foreground colours by widget group. Group 163
 * reddens a dropped item's name and turns black to yellow. Group 162 only reddens the item. Any
 * other group returns the text untouched.
 */
package lanvitix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class DesktopTopDrawColorTest
{
	/**
	 * A widget id keeps its group in the upper 16 bits, so `GROUP_163 | 4` is child 4 of group
	 * 163.
	 */
	private static final int GROUP_162 = 162 << 16;
	private static final int GROUP_163 = 163 << 16;

	@Test
	void dropLineInGroup163GetsRedItemAndYellowForBlack()
	{
		String line = "<img=370><col=000000>Zezima received a drop: Dragon claws from Vorkath</col>";
		String painted = DesktopTopDrawColor.text(GROUP_163 | 4, line);
		// Every black tag becomes `ffff00`, and after the red item name the yellow is reopened so
		// " from ..." stays yellow.
		assertEquals("<img=370><col=ffff00>Zezima received a drop: <col=ff0000>Dragon claws<col=ffff00> from Vorkath</col>",
			painted);
		// Opaque black (alpha 0xFF, RGB 0) still counts as black; the result carries no alpha
		// bits.
		assertEquals(0x00FFFF00, DesktopTopDrawColor.foreground(GROUP_163, 0xFF000000));
		// Colour 1 is not black, so it is kept unchanged.
		assertEquals(0x000001, DesktopTopDrawColor.foreground(GROUP_163, 0x000001));
	}

	@Test
	void group162GetsTheItemRedButKeepsBlackTags()
	{
		String painted = DesktopTopDrawColor.text(GROUP_162, "<img=370><col=000000>Zezima received a drop: Dragon claws from Vorkath");
		// The item is still wrapped in red, but the colour reopened after it is the line's own
		// black.
		assertEquals("<img=370><col=000000>Zezima received a drop: <col=ff0000>Dragon claws<col=000000> from Vorkath", painted);
		assertEquals(0, DesktopTopDrawColor.foreground(GROUP_162, 0));
	}

	@Test
	void otherGroupsAndPlainTextStayTheSameInstance()
	{
		String line = "<col=000000>Welcome";
		// `assertSame` requires the very same String object back, not just equal text.
		assertSame(line, DesktopTopDrawColor.text(161 << 16, line));
		// Group 162 has no drop pattern to paint in this line, and it keeps black tags, so nothing
		// changes.
		assertSame(line, DesktopTopDrawColor.text(GROUP_162, line));
		// Out-of-range and non-hex colour values are not black.
		assertEquals("<col=100000000>x<col=zz>", DesktopTopDrawColor.text(GROUP_163, "<col=100000000>x<col=zz>"));
		// Group 163 yellows black tags even without a drop line. "-0" and "1000000" both count as
		// black here, unlike the values on the line above.
		assertEquals("<col=ffff00>a<col=ffff00>b", DesktopTopDrawColor.text(GROUP_163, "<col=-0>a<col=1000000>b"));
	}
}
