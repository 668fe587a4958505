/*
 * Declares the voice plugin's saved settings: the channel, the push-to-talk key, the playback
 * volume and the two audio devices. The order of the settings is set by their positions.
 */
package net.runelite.client.plugins.slayoravoice;

import java.awt.event.KeyEvent;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;
import net.runelite.client.config.Keybind;
import net.runelite.client.config.Range;

/**
 * Saved under the group the plugin's saveSetting and onConfigChanged use; the key names are the
 * ones the panel saves.
 */
@ConfigGroup("slayoravoice")
public interface LanvitixVoiceConfig extends Config
{
	@ConfigItem(
		keyName = "mode",
		name = "Channel",
		description = "Who you talk to and hear",
		position = 0
	)
	default VoiceMode mode()
	{
		return VoiceMode.FRIENDS;
	}

	@ConfigItem(
		keyName = "pushToTalk",
		name = "Push-to-talk key",
		description = "Hold this key to send microphone audio",
		position = 1
	)
	default Keybind pushToTalk()
	{
		// Defaults to the backquote key with no modifier held.
		return new Keybind(KeyEvent.VK_BACK_QUOTE, 0);
	}

	/**
	 * The config UI keeps the value between 0 and 100; the panel's slider uses the same bounds.
	 */
	@Range(min = 0, max = 100)
	@ConfigItem(
		keyName = "outputVolume",
		name = "Voice volume",
		description = "Playback volume of other players, in percent",
		position = 2
	)
	default int outputVolume()
	{
		return 70;
	}

	@ConfigItem(
		keyName = "microphoneDevice",
		name = "Microphone",
		description = "Recording device; changing it turns voice off",
		position = 3
	)
	default String microphoneDevice()
	{
		// Both device settings default to the engine's DEFAULT_DEVICE name, and the panel's
		// starting state uses the same name, so the two agree before anything is saved.
		return VoiceAudioEngine.DEFAULT_DEVICE;
	}

	@ConfigItem(
		keyName = "speakerDevice",
		name = "Speaker",
		description = "Playback device; changing it turns voice off",
		position = 4
	)
	default String speakerDevice()
	{
		return VoiceAudioEngine.DEFAULT_DEVICE;
	}
}
