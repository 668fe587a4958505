/*
 * Adds push-to-talk voice chat to the game client, connecting the voice session only after the
 * player accepts a consent dialog while logged in, then passing mute, deafen, device, mode and
 * volume settings on to that session. Most work is queued to the client thread, while the dialog
 * and panel rendering run on the Swing event thread. activationLock orders changes to consent,
 * push-to-talk and session state made from those threads and from the key listener. Each change
 * ends in publish, which snapshots state into a panel State. A game message carrying the ticket
 * prefix is replaced with a neutral line, and its token is handed to the session.
 */
package net.runelite.client.plugins.slayoravoice;

import com.google.inject.Provides;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.ConfigChanged;
import net.runelite.client.input.KeyListener;
import net.runelite.client.input.KeyManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.NavigationButton;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.util.Text;

@PluginDescriptor(
	name = "Lanvitix Voice",
	description = "Optional push-to-talk voice for friends, clan, PvM party, global and nearby players",
	tags = {"lanvitix", "voice", "microphone", "party"},
	enabledByDefault = false
)
public class LanvitixVoicePlugin extends Plugin
{
	static final String TICKET_PREFIX = "LANVITIX_VOICE_TICKET:";
	static final String CONSENT_TEXT = "Voice chat is optional. Enabling it connects you to the voice service. Hold your chosen push-to-talk key to send microphone audio to eligible participants in your selected channel.\n\nOther players may record what they hear. Avoid sharing personal or sensitive information. Follow the game rules, mute players when needed and report abusive behavior to staff.\n\nYou can mute your microphone, deafen playback, change channel or disable voice at any time. Choose Accept and enable to continue, or Cancel to keep voice off.";
	@Inject private Client client;
	@Inject private ClientThread clientThread;
	@Inject private ClientToolbar toolbar;
	@Inject private ConfigManager configManager;
	@Inject private KeyManager keyManager;
	@Inject private OverlayManager overlayManager;
	@Inject private LanvitixVoiceConfig config;
	@Inject private VoiceSessionService session;
	@Inject private LanvitixVoiceOverlay overlay;

	private final VoiceConsentGate consent = new VoiceConsentGate();
	private final VoicePushToTalkState pushToTalk = new VoicePushToTalkState();
	private final Object activationLock = new Object();
	// Volatile because the client thread, the Swing thread and the key listener read these flags
	// without holding activationLock.
	private volatile boolean running, loggedIn, muted, deafened;
	private volatile JDialog consentDialog;
	private LanvitixVoicePanel panel;
	private NavigationButton navigation;
	// Each publish increments this, and a queued render runs only if its number is still the
	// latest, so an older snapshot never overwrites a newer one.
	private volatile long renderSequence;

	@Provides
	LanvitixVoiceConfig getConfig(ConfigManager manager) { return manager.getConfig(LanvitixVoiceConfig.class); }

	@Override
	protected void startUp() throws Exception
	{
		running = true;
		consent.reset();
		// The panel must be built on the Swing thread; invokeAndWait blocks so that panel is set
		// before the navigation button uses it.
		if (SwingUtilities.isEventDispatchThread())
		{
			panel = new LanvitixVoicePanel(this);
		}
		else
		{
			SwingUtilities.invokeAndWait(() -> panel = new LanvitixVoicePanel(this));
		}
		navigation = NavigationButton.builder().tooltip("Lanvitix Voice").icon(VoiceIcons.navigationIcon()).priority(8).panel(panel).build();
		toolbar.addNavigation(navigation);
		overlayManager.add(overlay);
		keyManager.registerKeyListener(keys);
		// Session callbacks can arrive on any thread, so they are moved to the client thread and
		// ignored after shutdown.
		session.setListener(() -> clientThread.invokeLater(() -> { if (running) publish(); }));
		clientThread.invokeLater(() ->
		{
			if (!running)
			{
				return;
			}
			loggedIn = client.getGameState() == GameState.LOGGED_IN;
			publish();
		});
	}

	@Override
	protected void shutDown()
	{
		running = false;
		loggedIn = false;
		// Swapping in a no-op listener after disconnecting stops later session callbacks from
		// queueing publishes.
		disableVoice();
		session.setListener(() -> {});
		keyManager.unregisterKeyListener(keys);
		overlayManager.remove(overlay);
		if (navigation != null)
		{
			toolbar.removeNavigation(navigation);
		}
	}

	void toggleVoice()
	{
		// Works as a toggle: while consent is accepted or pending, the call turns voice off, which
		// also closes an open consent dialog.
		if (consent.isAccepted() || consent.isPending())
		{
			disableVoice();
			return;
		}
		clientThread.invokeLater(() ->
		{
			if (!running || client.getGameState() != GameState.LOGGED_IN)
			{
				publish();
				return;
			}
			long request = consent.request();
			// A zero id means no new request was started, so no dialog is shown.
			if (request == 0L)
			{
				return;
			}
			publish();
			SwingUtilities.invokeLater(() -> showConsent(request));
		});
	}

	private void showConsent(long requestId)
	{
		// Runs on the Swing thread; the dialog is shown only if this exact request id is still
		// pending.
		if (!running || !consent.isPending(requestId))
		{
			return;
		}
		String acceptLabel = "Accept and enable", cancelLabel = "Cancel";
		JOptionPane pane = new JOptionPane(LanvitixVoicePanel.wrappedText(CONSENT_TEXT, 370),
			JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[] {acceptLabel, cancelLabel}, cancelLabel);
		JDialog dialog = pane.createDialog(panel, "Enable voice chat");
		consentDialog = dialog;
		// The dialog from createDialog is modal, so this call blocks until it closes. Any value
		// other than the accept label, including closing the window or disposal by disableVoice,
		// counts as cancel.
		dialog.setVisible(true);
		Object choice = pane.getValue();
		// The field is cleared only if it still points at this dialog.
		if (consentDialog == dialog)
		{
			consentDialog = null;
		}
		dialog.dispose();
		if (!acceptLabel.equals(choice))
		{
			consent.cancel(requestId);
			clientThread.invokeLater(this::publish);
			return;
		}
		clientThread.invokeLater(() ->
		{
			synchronized (activationLock)
			{
				// Checks again on the client thread, because login state or shutdown may have
				// changed while the dialog was open. An accept that returns false also cancels.
				if (!running || client.getGameState() != GameState.LOGGED_IN || !consent.accept(requestId))
				{
					consent.cancel(requestId);
					publish();
					return;
				}
				// Each new activation starts unmuted and undeafened with the key released, both
				// here and in the session.
				muted = false;
				deafened = false;
				stopTalking();
				session.setMuted(false);
				session.setDeafened(false);
				requestTicket();
			}
			publish();
		});
	}

	void requestTicket()
	{
		clientThread.invokeLater(() ->
		{
			synchronized (activationLock)
			{
				// Does nothing unless consent is accepted, the player is logged in and no session
				// is connected, so repeated calls never open a second connection.
				if (!running || !consent.isAccepted() || client.getGameState() != GameState.LOGGED_IN || session.isConnected())
				{
					return;
				}
				stopTalking();
				session.connect(config.mode(), config.microphoneDevice(), config.speakerDevice(), config.outputVolume());
				client.runScript(49, "voiceconnect");
			}
		});
	}

	private void disableVoice()
	{
		synchronized (activationLock)
		{
			consent.reset();
			stopTalking();
			session.disconnect();
			muted = false;
			deafened = false;
		}
		// Captured now so the Swing thread disposes the dialog that is open at this moment, which
		// makes showConsent's blocked call return as a cancel.
		JDialog previous = consentDialog;
		SwingUtilities.invokeLater(() ->
		{
			if (previous != null)
			{
				previous.dispose();
			}
		});
		clientThread.invokeLater(() ->
		{
			if (running)
			{
				publish();
			}
		});
	}

	private void stopTalking()
	{
		// Monitors are reentrant, so callers that already hold activationLock can call this.
		synchronized (activationLock)
		{
			pushToTalk.release();
			session.setPushToTalk(false);
		}
	}
	// Each setter releases push-to-talk, so changing mute or deafen while talking also stops
	// transmitting.
	void setMuted(boolean muted) { synchronized (activationLock) { this.muted = muted; stopTalking(); session.setMuted(muted); } clientThread.invokeLater(this::publish); }
	void setDeafened(boolean deafened) { synchronized (activationLock) { this.deafened = deafened; stopTalking(); session.setDeafened(deafened); } clientThread.invokeLater(this::publish); }
	// Ignored unless consent is accepted, but the panel is still republished.
	void muteParticipant(String participant, boolean muted) { synchronized (activationLock) { if (consent.isAccepted()) { session.muteParticipant(participant, muted); } } clientThread.invokeLater(this::publish); }
	// Writes to the same group that onConfigChanged watches, so each save comes back through that
	// handler.
	void saveSetting(String key, Object value) { configManager.setConfiguration("slayoravoice", key, value); }
	void refreshDevices() { clientThread.invokeLater(() -> { session.refreshDevices(); publish(); }); }
	boolean iconsEnabled() { return running && consent.isAccepted() && loggedIn; }
	boolean isDeafened() { return deafened; }

	@Subscribe
	public void onConfigChanged(ConfigChanged event)
	{
		if (!running || !"slayoravoice".equals(event.getGroup()))
		{
			return;
		}
		stopTalking();
		// A device change shuts the session down and resets consent, so the player has to enable
		// voice and accept the warning again.
		if ("microphoneDevice".equals(event.getKey()) || "speakerDevice".equals(event.getKey()))
		{
			disableVoice();
			return;
		}
		clientThread.invokeLater(() ->
		{
			if (!running) return;
			// Any other setting in the group just passes the current mode and volume to the live
			// session.
			synchronized (activationLock) { session.setMode(config.mode()); session.setOutputVolume(config.outputVolume()); }
			publish();
		});
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged event)
	{
		loggedIn = event.getGameState() == GameState.LOGGED_IN;
		if (!loggedIn)
		{
			stopTalking();
		}
		// LOADING keeps the session open but stops talking, because loggedIn is false then; any
		// other state that is not logged in turns voice off.
		if (event.getGameState() != GameState.LOGGED_IN && event.getGameState() != GameState.LOADING)
		{
			disableVoice();
		}
		if (running)
		{
			publish();
		}
	}

	@Subscribe
	public void onGameTick(GameTick event)
	{
		if (!running) { return; }
		// Recomputes loggedIn every tick and ticks the session only while consent is accepted; the
		// publish on every tick keeps the panel current.
		loggedIn = client.getGameState() == GameState.LOGGED_IN;
		synchronized (activationLock) { if (consent.isAccepted() && loggedIn) { session.tick(); } }
		publish();
	}

	private final KeyListener keys = new KeyListener()
	{
		@Override
		public void keyPressed(KeyEvent event)
		{
			synchronized (activationLock)
			{
				// press starts talking only when every condition holds; the event is then consumed
				// so the game does not also receive the key.
				if (pushToTalk.press(event, config.pushToTalk(), running && loggedIn && consent.isAccepted() && session.isConnected() && !muted && !deafened))
				{
					session.setPushToTalk(true); event.consume();
				}
			}
		}
		// Only the release of the push-to-talk key itself stops talking; its modifiers may be let go first.
		@Override public void keyReleased(KeyEvent event) { if (event.getKeyCode() == config.pushToTalk().getKeyCode()) { stopTalking(); } }
		// Consumes typed characters while the key is held, so the push-to-talk key does not type
		// into the game.
		@Override public void keyTyped(KeyEvent event) { if (pushToTalk.isHeld()) { event.consume(); } }
		// A release event may never arrive once focus is lost, so talking stops here.
		@Override public void focusLost() { stopTalking(); }
	};

	// RuneLite's event bus calls higher-priority subscribers first, so the ticket text is replaced
	// before other handlers see it.
	@Subscribe(priority = 1000)
	public void onChatMessage(ChatMessage event)
	{
		if (!running || event.getType() != ChatMessageType.GAMEMESSAGE) { return; }
		String message = Text.removeTags(event.getMessage()).trim();
		if (!message.startsWith(TICKET_PREFIX)) { return; }
		String neutral = "[Voice] Voice session authentication received.";
		// Both the event and its stored message node are rewritten, so the chat box shows only the
		// neutral line.
		event.setMessage(neutral);
		if (event.getMessageNode() != null)
		{
			event.getMessageNode().setValue(neutral);
		}
		String value = message.substring(TICKET_PREFIX.length()).trim();
		synchronized (activationLock)
		{
			// The token is kept only if it is 32 to 128 letters, digits, underscores or hyphens,
			// and only while consent is accepted and the player is logged in. The message is
			// neutralised either way.
			if (consent.isAccepted() && loggedIn && value.matches("[A-Za-z0-9_-]{32,128}"))
			{
				session.setTicket(value);
			}
		}
	}

	private void publish()
	{
		// panel is null until startUp has built it.
		if (!running || panel == null) { return; }
		boolean accepted = consent.isAccepted(), pending = consent.isPending();
		// Messages are chosen in order: not logged in, then review pending, then voice off, and
		// otherwise the session's own status.
		String status = !loggedIn ? "Log in to use voice chat."
			: pending ? "Review the voice chat warning."
			: !accepted ? "Voice is off. Enable it to review and accept the warning."
				: session.status();
		// The device and participant lists are copied, so the Swing thread renders a fixed
		// snapshot.
		LanvitixVoicePanel.State state = new LanvitixVoicePanel.State(loggedIn, accepted, pending, muted, deafened, session.isConnected(),
			session.isTransmitting(), status, config.mode(), config.pushToTalk().toString(), config.outputVolume(),
			config.microphoneDevice(), config.speakerDevice(), new ArrayList<>(session.microphoneDevices()),
			new ArrayList<>(session.speakerDevices()), new ArrayList<>(session.participants()));
		LanvitixVoicePanel target = panel;
		long sequence = ++renderSequence;
		SwingUtilities.invokeLater(() ->
		{
			if (running && sequence == renderSequence)
			{
				target.render(state);
			}
		});
	}
}
