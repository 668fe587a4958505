/*
 * Declares what a voice backend offers the plugin: connecting with a mode, devices and volume;
 * changing mute, deafen, push-to-talk and per-participant mute; and reading status, participants
 * and device lists. setListener takes a Runnable, and tick is a periodic hook.
 */
package net.runelite.client.plugins.slayoravoice;

import java.util.List;

public interface VoiceSession {
    void setListener(Runnable listener);

    void connect(VoiceMode selectedMode, String microphoneName, String speakerName, int outputVolume);

    void setTicket(String voiceTicket);

    void disconnect();

    void setPushToTalk(boolean enabled);

    void setMuted(boolean muted);

    void setDeafened(boolean deafened);

    void setOutputVolume(int percent);

    void muteParticipant(String account, boolean muted);

    void setMode(VoiceMode mode);

    String status();

    boolean isConnected();

    boolean isTransmitting();

    List<VoiceParticipant> participants();

    List<String> microphoneDevices();

    List<String> speakerDevices();

    void refreshDevices();

    void tick();
}
