/*
 * Runs the voice plugin end to end inside a program. A relay listens on the port named in the
 * bundled voice-relay.properties and accepts two tickets, and a separate VoiceRelayClient joins as
 * the second player. The logged-in player's consent is accepted through reflection, and the ticket
 * request makes the game run a script. A game message then delivers the ticket, after which the
 * side panel must show the connection and the other player. Pressing the push-to-talk key must
 * carry audible sound to the second client, and a muted microphone leaves the key unconsumed.
 */
package net.runelite.client.plugins.slayoravoice;

import java.awt.Component;
import java.awt.Container;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import lanvitix.standin.VoiceRelay;
import net.runelite.client.TestProgram;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.ClientToolbar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LanvitixVoicePluginTest
{
	/**
	 * Ticket strings the relay maps to display names; the first is handed to the plugin in a game
	 * message, the second is used directly by the second client.
	 */
	private static final String ALICE = "alice0123456789abcdef0123456789ab", BOB = "bob_0123456789abcdef0123456789abc";

	@TempDir
	Path home;

	@Test
	void ticketConnectsAndPushToTalkReachesTheOtherPlayer() throws Exception
	{
		// The relay listens where the shipped voice-relay.properties points (the client has no other setting).
		Properties relaySetting = new Properties();
		try (InputStream input = VoiceSessionService.class.getResourceAsStream("voice-relay.properties"))
		{
			relaySetting.load(input);
		}
		BlockingQueue<byte[]> heardByBob = new LinkedBlockingQueue<>();
		// Points the speaker property at a WAV path inside the temporary home; the finally block
		// clears it so later tests in the same JVM see no override.
		System.setProperty("lanvitix.sound.speaker", home.resolve("speaker.wav").toString());
		// Resources close in reverse order: the second client, then the relay, then the program.
		try (TestProgram program = TestProgram.start(home);
			VoiceRelay relay = new VoiceRelay(Integer.parseInt(relaySetting.getProperty("port")), Map.of(ALICE, "Alice", BOB, "Bob"));
			VoiceRelayClient bob = new VoiceRelayClient(relaySetting.getProperty("host"), relay.port(),
				relaySetting.getProperty("certificateSha256"), new VoiceRelayClient.Listener()
				{
					// Only audio matters to this listener, and each received PCM block is queued
					// for the assertion below.
					@Override public void connected(int playerId) { }
					@Override public void participants(List<VoiceRelayClient.Peer> peers) { }
					@Override public void audio(int playerId, float level, byte[] pcm) { heardByBob.add(pcm); }
					@Override public void failed(String message) { }
				}))
		{
			program.execute("login Alice");
			program.execute("enable Lanvitix Voice");
			LanvitixVoicePlugin plugin = (LanvitixVoicePlugin) program.get(PluginManager.class).findPlugin("Lanvitix Voice");
			// The warning dialog cannot open without a display; its Accept button accepts the request
			// and asks the game for a ticket.
			Field field = LanvitixVoicePlugin.class.getDeclaredField("consent");
			field.setAccessible(true);
			// The consent field is private, so it is read by reflection; renaming it breaks this
			// test at getDeclaredField.
			VoiceConsentGate consent = (VoiceConsentGate) field.get(plugin);
			// The id returned by request is passed straight back, so accept matches the request
			// that is currently pending.
			consent.accept(consent.request());
			plugin.requestTicket();
			// The plugin asks the game for a ticket by running the ::voiceconnect command, which
			// shows up in the program's script list.
			await(program, () -> program.execute("scripts").contains("::voiceconnect"));

			program.execute("chat GAMEMESSAGE LANVITIX_VOICE_TICKET:" + ALICE);
			// The chat log must hold exactly this one line, so the ticket itself is never echoed
			// into chat.
			assertEquals("  [GAMEMESSAGE] [Voice] Voice session authentication received.\n", program.execute("chatlog"));
			bob.start(BOB, VoiceMode.FRIENDS);
			// The panel helper gives each component its own line, so matching "\nBob\n" requires a
			// label that holds just that name.
			await(program, () -> panel(program).contains("Connected — Friends only\n") && panel(program).contains("\nBob\n"));

			// (The relay in this process prints here too.)
			assertTrue(program.execute("key press back_quote").startsWith("Key pressed Back Quote (consumed)\n"));
			byte[] pcm = heardByBob.poll(5, TimeUnit.SECONDS);
			assertNotNull(pcm, "Bob heard nothing");
			// An RMS above 1000 on the 16-bit scale rules out a block of zeros or near-silence.
			assertTrue(rms(pcm) > 1000, "Bob heard silence");
			program.execute("key release back_quote");

			// A muted microphone does not take the key.
			SwingUtilities.invokeAndWait(() -> button(program, "Mute microphone").doClick());
			program.execute("sleep 100");
			// Without the "(consumed)" suffix the key event went on to the game.
			assertTrue(program.execute("key press back_quote").startsWith("Key pressed Back Quote\n"));
		}
		finally
		{
			System.clearProperty("lanvitix.sound.speaker");
		}
	}

	/**
	 * Polls up to 50 times with 100 ms sleeps, about five seconds, then fails with the panel's
	 * text; the message lambda only builds that text when the check fails.
	 */
	private static void await(TestProgram program, BooleanSupplier done)
	{
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++)
		{
			program.execute("sleep 100");
		}
		assertTrue(done.getAsBoolean(), () -> "waited in vain; the panel shows:\n" + panel(program));
	}

	/**
	 * Reads little-endian signed 16-bit samples: the low byte is masked and the high byte
	 * sign-extends. For example, bytes 0x10, 0xFF give 0xFF10, which is -240. An odd-length array
	 * would index past its end, and an empty one gives 0/0, which is NaN.
	 */
	private static double rms(byte[] pcm)
	{
		double sum = 0;
		for (int i = 0; i < pcm.length; i += 2)
		{
			int sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
			sum += (double) sample * sample;
		}
		return Math.sqrt(sum / (pcm.length / 2));
	}

	/** The voice panel's components, as shown in the side bar. */
	private static List<Component> components(TestProgram program)
	{
		List<Component> found = new ArrayList<>();
		// The plugin's panel is found through the toolbar button whose tooltip is the plugin name;
		// orElseThrow fails when the plugin added no button.
		Container panel = program.get(ClientToolbar.class).getButtons().stream()
			.filter(button -> button.getTooltip().equals("Lanvitix Voice")).findFirst().orElseThrow().getPanel();
		TestProgram.collect(panel, found);
		return found;
	}

	/** The panel's texts, one a line. */
	private static String panel(TestProgram program)
	{
		StringBuilder text = new StringBuilder();
		try
		{
			SwingUtilities.invokeAndWait(() ->
			{
				// Components other than labels, text components and buttons add an empty line, so
				// every component takes exactly one line.
				for (Component component : components(program))
				{
					text.append(component instanceof JLabel ? ((JLabel) component).getText()
						: component instanceof JTextComponent ? ((JTextComponent) component).getText()
						: component instanceof AbstractButton ? ((AbstractButton) component).getText() : "").append('\n');
				}
			});
		}
		catch (Exception e)
		{
			// invokeAndWait throws checked exceptions, which are wrapped so the helper can be used
			// inside the BooleanSupplier lambdas.
			throw new IllegalStateException(e);
		}
		return text.toString();
	}

	private static AbstractButton button(TestProgram program, String text)
	{
		// Matches the button's exact text and throws NoSuchElementException if no such button is
		// shown.
		return (AbstractButton) components(program).stream()
			.filter(component -> component instanceof AbstractButton && text.equals(((AbstractButton) component).getText()))
			.findFirst().orElseThrow();
	}
}
