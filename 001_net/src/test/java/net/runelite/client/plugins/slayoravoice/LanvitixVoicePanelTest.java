/*
 * Checks that wrappedText returns a text area holding the whole consent text at exactly the
 * requested width, and that its preferred height grows when a narrower width forces more wrapping.
 */
package net.runelite.client.plugins.slayoravoice;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LanvitixVoicePanelTest
{
	@Test
	void consentTextWrapsToTheGivenWidth()
	{
		JTextArea wide = LanvitixVoicePanel.wrappedText(LanvitixVoicePlugin.CONSENT_TEXT, 370);
		JTextArea narrow = LanvitixVoicePanel.wrappedText(LanvitixVoicePlugin.CONSENT_TEXT, 200);
		assertEquals(LanvitixVoicePlugin.CONSENT_TEXT, wide.getText());
		assertEquals(370, wide.getPreferredSize().width);
		// The line height comes from the area's own font, so the bound follows whatever font the
		// look and feel supplies.
		int line = wide.getFontMetrics(wide.getFont()).getHeight();
		// Three paragraphs and their blank lines already take five lines; wrapping adds more.
		assertTrue(wide.getPreferredSize().height > 8 * line);
		// The same text at 200 pixels must wrap into more lines than at 370.
		assertTrue(narrow.getPreferredSize().height > wide.getPreferredSize().height);
	}
}
