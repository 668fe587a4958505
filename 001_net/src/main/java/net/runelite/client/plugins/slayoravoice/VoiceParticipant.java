/*
 * Holds one voice participant's account, display name, and whether they are speaking or muted, all
 * in public final fields.
 */
package net.runelite.client.plugins.slayoravoice;

public final class VoiceParticipant {
    public final String account;
    public final String displayName;
    public final boolean speaking;
    public final boolean muted;

    public VoiceParticipant(String account, String displayName, boolean speaking, boolean muted) {
        this.account = account;
        this.displayName = displayName;
        this.speaking = speaking;
        this.muted = muted;
    }
}
