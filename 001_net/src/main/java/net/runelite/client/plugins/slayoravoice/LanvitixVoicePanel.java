/*
 * Builds the voice side panel. The plugin publishes a State snapshot and render copies it into the
 * controls. User actions go back through plugin calls: toggleVoice, setMuted, saveSetting and
 * others. Because render itself sets selections and values, which fires the same listeners, the
 * updating flag and a comparison with the last State keep those changes from being saved as user
 * choices. The push-to-talk button runs a small capture mode that turns the next key combination
 * into a Keybind.
 */
package net.runelite.client.plugins.slayoravoice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import net.runelite.client.config.Keybind;
import net.runelite.client.ui.ColorScheme;
import net.runelite.client.ui.PluginPanel;

final class LanvitixVoicePanel extends PluginPanel
{
	/**
	 * One snapshot of what the panel shows, built by the plugin's publish on the client thread.
	 */
	static final class State
	{
		/**
		 * Each field holds the value shown in the matching control; loggedIn, accepted and pending
		 * together decide the label and enabled state of the toggle button.
		 */
		final boolean loggedIn, accepted, pending, muted, deafened, connected, transmitting;
		final String status;
		final VoiceMode mode;
		final String pushToTalk;
		final int outputVolume;
		final String microphoneDevice, speakerDevice;
		final List<String> microphones, speakers;
		final List<VoiceParticipant> participants;

		State(boolean loggedIn, boolean accepted, boolean pending, boolean muted, boolean deafened, boolean connected,
			boolean transmitting, String status, VoiceMode mode, String pushToTalk, int outputVolume,
			String microphoneDevice, String speakerDevice, List<String> microphones, List<String> speakers,
			List<VoiceParticipant> participants)
		{
			this.loggedIn = loggedIn; this.accepted = accepted; this.pending = pending; this.muted = muted;
			this.deafened = deafened; this.connected = connected; this.transmitting = transmitting;
			this.status = status; this.mode = mode; this.pushToTalk = pushToTalk; this.outputVolume = outputVolume;
			this.microphoneDevice = microphoneDevice; this.speakerDevice = speakerDevice;
			this.microphones = microphones; this.speakers = speakers; this.participants = participants;
		}
	}

	private final LanvitixVoicePlugin plugin;
	/**
	 * The status and help texts are wrapping text areas that report their wrapped height, so long
	 * messages grow the panel downward.
	 */
	private final JTextArea status = text("");
	private final JButton toggle = new JButton("Enable voice");
	private final JCheckBox mute = new JCheckBox("Mute microphone");
	private final JCheckBox deafen = new JCheckBox("Deafen");
	private final JComboBox<VoiceMode> channel = new JComboBox<>(VoiceMode.values());
	private final JTextArea channelInfo = text("");
	private final JButton key = new JButton();
	private final JTextArea talk = text("");
	/**
	 * The slider starts at 70 to match the config default, before the first real state arrives.
	 */
	private final JSlider volume = new JSlider(0, 100, 70);
	private final JLabel volumeLabel = label("");
	private final JComboBox<String> microphone = new JComboBox<>();
	private final JComboBox<String> speaker = new JComboBox<>();
	private final JButton refresh = new JButton("Refresh devices");
	private final JPanel participants = column();
	/**
	 * The last rendered snapshot; listeners compare against it so a selection equal to the current
	 * setting is not saved again.
	 */
	private State state;
	/**
	 * The key pressed during capture; it is saved only on the following key release.
	 */
	private Keybind captured;
	/**
	 * capturing is true from the key button click until a release completes the capture; updating
	 * is true only during render.
	 */
	private boolean capturing, updating;

	LanvitixVoicePanel(LanvitixVoicePlugin plugin)
	{
		this.plugin = plugin;
		setLayout(new BorderLayout(0, 8));
		setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
		JPanel top = column();
		JLabel title = new JLabel("Lanvitix Voice");
		title.setForeground(ColorScheme.BRAND_ORANGE);
		top.add(title);
		top.add(status);
		toggle.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
		top.add(toggle);
		for (JCheckBox box : new JCheckBox[]{mute, deafen})
		{
			box.setOpaque(false); box.setForeground(Color.LIGHT_GRAY); top.add(box);
		}
		top.add(label("Channel")); channel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 27)); top.add(channel); top.add(channelInfo);
		top.add(label("Push-to-talk key")); key.setMaximumSize(new Dimension(Integer.MAX_VALUE, 27)); top.add(key); top.add(talk);
		top.add(volumeLabel); volume.setOpaque(false); top.add(volume);
		top.add(label("Microphone")); microphone.setMaximumSize(new Dimension(Integer.MAX_VALUE, 27)); top.add(microphone);
		top.add(label("Speaker")); speaker.setMaximumSize(new Dimension(Integer.MAX_VALUE, 27)); top.add(speaker);
		top.add(refresh);
		// The toggle goes straight to the plugin with no local state; its next published State
		// sets the button's label.
		toggle.addActionListener(event -> plugin.toggleVoice());
		// The check box changes are ignored while render is setting them, so a render never sends
		// a mute or deafen back to the plugin.
		mute.addActionListener(event -> { if (!updating) { plugin.setMuted(mute.isSelected()); } });
		deafen.addActionListener(event -> { if (!updating) { plugin.setDeafened(deafen.isSelected()); } });
		// Renders set the selections too; the flag keeps those from being saved back as user
		// choices.
		channel.addActionListener(event -> { if (!updating && channel.getSelectedItem() != null && state != null && channel.getSelectedItem() != state.mode) { plugin.saveSetting("mode", channel.getSelectedItem()); } });
		// The label is refreshed on every change, including drag steps and render's own setValue.
		volume.addChangeListener(event ->
		{
			volumeLabel.setText("Voice volume: " + volume.getValue() + "%");
			// Saved once the slider is let go, not for every step of a drag.
			if (!updating && !volume.getValueIsAdjusting() && state != null && volume.getValue() != state.outputVolume)
			{
				plugin.saveSetting("outputVolume", volume.getValue());
			}
		});
		// Before the first state the current value is null, so any selection that is not null
		// counts as a change; the updating flag still blocks render's own selections.
		microphone.addActionListener(event -> saveDevice("microphoneDevice", microphone, state == null ? null : state.microphoneDevice));
		speaker.addActionListener(event -> saveDevice("speakerDevice", speaker, state == null ? null : state.speakerDevice));
		refresh.addActionListener(event -> plugin.refreshDevices());
		// Clearing captured means a release left over from the click cannot end capture; focus is
		// requested so the key events reach this button.
		key.addActionListener(event -> { capturing = true; captured = null; key.setText("Press a key..."); key.requestFocusInWindow(); });
		key.addKeyListener(new KeyAdapter()
		{
			// The binding is taken on release, so a combination such as Ctrl+X is saved whole
			// rather than as Ctrl alone when Ctrl goes down first.
			@Override
			public void keyPressed(KeyEvent event)
			{
				// Each press overwrites captured, so with Ctrl then X the final value is X with
				// the Ctrl modifier.
				if (capturing) { captured = new Keybind(event.getKeyCode(), event.getModifiersEx()); event.consume(); }
			}

			@Override
			public void keyReleased(KeyEvent event)
			{
				// A release with no press seen since capture began is ignored.
				if (capturing && captured != null)
				{
					capturing = false; event.consume();
					key.setText(captured.toString());
					// The new binding is saved through the plugin; the label set here stays until
					// the next render outside capture.
					plugin.saveSetting("pushToTalk", captured);
				}
			}
		});
		add(top, BorderLayout.NORTH); add(participants, BorderLayout.CENTER);
		// The placeholder state shows the logged-out text and the config defaults until the plugin
		// publishes a real one.
		render(new State(false, false, false, false, false, false, false, "Log in to use voice chat.", VoiceMode.FRIENDS,
			"", 70, VoiceAudioEngine.DEFAULT_DEVICE, VoiceAudioEngine.DEFAULT_DEVICE, List.of(), List.of(), List.of()));
	}

	void render(State state)
	{
		// Stored before any control changes, so listeners that fire during render compare against
		// the new values.
		this.state = state;
		// Every setter below can fire a listener; until updating is cleared they only update
		// labels.
		updating = true;
		status.setText(state.status);
		// Turning voice off stays possible while a warning is pending or consent is given, even
		// after logout.
		toggle.setText(state.accepted ? "Disable voice" : state.pending ? "Cancel" : "Enable voice");
		// Enabling voice needs a login, but Disable and Cancel stay clickable after logout.
		toggle.setEnabled(state.loggedIn || state.accepted || state.pending);
		mute.setSelected(state.muted); mute.setEnabled(state.accepted);
		deafen.setSelected(state.deafened); deafen.setEnabled(state.accepted);
		channel.setSelectedItem(state.mode);
		channelInfo.setText(state.mode.description());
		// While capturing, the button keeps showing the prompt instead of the saved key.
		if (!capturing) { key.setText(state.pushToTalk); }
		talk.setText(state.transmitting ? "Transmitting..." : state.connected ? "Hold " + state.pushToTalk + " to talk." : "");
		// A slider the user is still dragging is left alone, so a render does not pull it back
		// under the mouse.
		if (!volume.getValueIsAdjusting()) { volume.setValue(state.outputVolume); }
		volumeLabel.setText("Voice volume: " + volume.getValue() + "%");
		devices(microphone, state.microphones, state.microphoneDevice);
		devices(speaker, state.speakers, state.speakerDevice);
		// The participant rows are rebuilt from scratch on every render, with fresh buttons each
		// time.
		participants.removeAll();
		participants.add(label("Participants"));
		if (state.participants.isEmpty())
		{
			// An empty list gets one of two messages, depending on whether voice is connected.
			participants.add(text(state.connected ? "No one else is in this channel yet." : "Participants appear once voice is connected."));
		}
		for (VoiceParticipant participant : state.participants)
		{
			JPanel row = card();
			// muted takes precedence over speaking in the suffix, and a muted speaker is shown
			// grey.
			JLabel name = new JLabel(participant.displayName + (participant.muted ? " (muted)" : participant.speaking ? " (speaking)" : ""));
			name.setForeground(participant.speaking && !participant.muted ? VoiceIcons.SPEAKING_COLOR : Color.LIGHT_GRAY);
			row.add(name);
			JButton block = new JButton(participant.muted ? "Unmute" : "Mute");
			// Each button sends the opposite of the muted value in this snapshot; the next render
			// builds its replacement from the updated state.
			block.addActionListener(event -> plugin.muteParticipant(participant.account, !participant.muted));
			row.add(block);
			participants.add(row);
		}
		updating = false;
		// The child components changed, so layout and painting are asked for again.
		revalidate(); repaint();
	}

	/**
	 * The list is rebuilt only when it changes, so a render does not close an open dropdown. A
	 * saved device missing from the list stays shown as the selection.
	 */
	private void devices(JComboBox<String> box, List<String> names, String selected)
	{
		DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) box.getModel();
		// The expected size is the list plus one when the selection is missing; for names [A, B]
		// and selection C the model must have 3 entries, of which the first 2 are compared in
		// order.
		boolean same = model.getSize() == names.size() + (names.contains(selected) ? 0 : 1);
		for (int i = 0; same && i < names.size(); i++)
		{
			same = names.get(i).equals(model.getElementAt(i));
		}
		if (!same)
		{
			model.removeAllElements();
			names.forEach(model::addElement);
			if (!names.contains(selected)) { model.addElement(selected); }
		}
		// On a JComboBox this fires the action listener, which saveDevice ignores while updating
		// is set.
		box.setSelectedItem(selected);
	}

	private void saveDevice(String key, JComboBox<String> box, String current)
	{
		Object selected = box.getSelectedItem();
		// A save is sent only for a real change made outside render, so reselecting the current
		// device sends nothing.
		if (!updating && selected != null && !selected.equals(current))
		{
			plugin.saveSetting(key, selected);
		}
	}

	/**
	 * The message text wrapped at the given width in pixels, with the height that needs.
	 */
	static JTextArea wrappedText(String value, int width)
	{
		JTextArea area = new JTextArea(value);
		area.setEditable(false); area.setFocusable(false); area.setLineWrap(true); area.setWrapStyleWord(true); area.setOpaque(false);
		// Uses the label font, so the text looks like a label and not like an editable text area.
		area.setFont(UIManager.getFont("Label.font"));
		// Sizing to the width first makes the preferred height the wrapped one.
		area.setSize(width, Short.MAX_VALUE);
		// Fixes the preferred width to the one given, so the height reported stays the one
		// measured at that width.
		area.setPreferredSize(new Dimension(width, area.getPreferredSize().height));
		return area;
	}

	/**
	 * The light grey matches the other captions on the dark panel.
	 */
	private static JLabel label(String value) { JLabel label = new JLabel(value); label.setForeground(Color.LIGHT_GRAY); return label; }
	private static JPanel column() { JPanel panel = new JPanel()
	{
		@Override
		protected void addImpl(java.awt.Component component, Object constraints, int index)
		{
			// BoxLayout offsets children with mixed alignments, so every child is forced to the
			// left edge.
			if (component instanceof JComponent)
			{
				((JComponent) component).setAlignmentX(LEFT_ALIGNMENT);
			}
			super.addImpl(component, constraints, index);
		}

		@Override
		public Dimension getMaximumSize()
		{
			// An unbounded width with a fixed height lets the column fill the panel's width
			// without being stretched vertically in a BoxLayout parent.
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}
	};
	// The panel is a vertical box on the dark background colour, and every column and card uses
	// this layout.
	panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS)); panel.setBackground(ColorScheme.DARK_GRAY_COLOR); return panel; }
	/**
	 * A card is a column with a one-pixel bottom divider and 5 by 4 pixels of padding.
	 */
	private static JPanel card() { JPanel panel = column(); panel.setBorder(BorderFactory.createCompoundBorder(
		BorderFactory.createMatteBorder(0, 0, 1, 0, ColorScheme.MEDIUM_GRAY_COLOR), BorderFactory.createEmptyBorder(5, 4, 5, 4))); return panel; }
	private static JTextArea text(String value)
	{
		JTextArea area = new JTextArea(value)
		{
			@Override
			public Dimension getPreferredSize()
			{
				// Measured at the current width (180 before the first layout) so the wrapped text
				// reports the height it needs.
				Dimension existing = getSize();
				int width = existing.width > 0 ? existing.width : 180;
				// Setting the size for a moment to the width and a very large height makes the
				// text area wrap at that width before its height is measured.
				setSize(width, Short.MAX_VALUE);
				Dimension preferred = super.getPreferredSize();
				// The real size is restored, so measuring does not move the component.
				setSize(existing);
				return new Dimension(width, preferred.height);
			}

			@Override
			public Dimension getMinimumSize()
			{
				// A minimum width of 0 lets the panel shrink the text instead of being widened by
				// it.
				return new Dimension(0, getPreferredSize().height);
			}

			@Override
			public Dimension getMaximumSize()
			{
				return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
			}
		};
		area.setEditable(false); area.setFocusable(false); area.setLineWrap(true); area.setWrapStyleWord(true); area.setOpaque(false);
		area.setForeground(Color.LIGHT_GRAY); area.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0)); return area;
	}
}
