/*
 * Fixed table of boost timers, each pairing a slot number with a display name, an item id used for
 * its icon, a cooldown flag and a config check that decides whether it is shown. The slot doubles
 * as an offset from FIRST_VARP, so each timer reads its own variable id. The visibility predicate
 * lets one config toggle per timer hide it without the enum knowing the config's fields.
 */
package net.runelite.client.plugins.slayoraboosttimers;

import java.util.function.Predicate;

enum TimerDefinition
{
	/**
	 * Slots run from 0 to 20 with no gaps and each is unique. getVarpId depends on that, so a new
	 * entry needs the next free slot rather than reusing one.
	 */
	DOUBLE_XP(0, "Double XP scroll", 30460, false, LanvitixBoostTimersConfig::doubleXp),
	DOUBLE_DROP(1, "Double drop scroll", 30459, false, LanvitixBoostTimersConfig::doubleDrop),
	DAMAGE(2, "Damage boost", 30456, false, LanvitixBoostTimersConfig::damage),
	DAMAGE_REDUCTION(3, "Damage reduction", 30457, false, LanvitixBoostTimersConfig::damageReduction),
	BREW_IMMUNITY(4, "Brew immunity", 30455, false, LanvitixBoostTimersConfig::brewImmunity),
	PRAYER(5, "Prayer boost", 30453, false, LanvitixBoostTimersConfig::prayer),
	DROP_RATE(6, "Drop rate boost", 608, false, LanvitixBoostTimersConfig::dropRate),
	PET_DROP(7, "Pet drop boost", 22092, false, LanvitixBoostTimersConfig::petDrop),
	IMBUED_HEART(8, "Imbued heart", 20724, true, LanvitixBoostTimersConfig::imbuedHeart),
	RANGERS_HEART(9, "Ranger's heart", 30502, true, LanvitixBoostTimersConfig::rangersHeart),
	COMBATANT_HEART(10, "Combatant heart", 30503, true, LanvitixBoostTimersConfig::combatantHeart),
	OVERLOAD_HEART(11, "Overload heart", 30504, true, LanvitixBoostTimersConfig::overloadHeart),
	SUPERIOR_HEART(12, "Superior heart", 30380, true, LanvitixBoostTimersConfig::superiorHeart),
	DEMON_HEART(13, "Demon's heart", 21799, false, LanvitixBoostTimersConfig::demonHeart),
	RNG_RUSH(14, "RNG Rush", 2572, false, LanvitixBoostTimersConfig::rngRush),
	EMBER_RUSH(15, "Ember Rush", 6570, false, LanvitixBoostTimersConfig::emberRush),
	WORLD_DOUBLE_XP(16, "Server double XP", 2528, false, LanvitixBoostTimersConfig::worldDoubleXp),
	GALVEK_EYE(17, "Galvek's eye", 30591, true, LanvitixBoostTimersConfig::galvekEye),
	POISON_IMMUNITY(18, "Poison immunity", 2446, false, LanvitixBoostTimersConfig::poisonImmunity),
	VENOM_IMMUNITY(19, "Venom immunity", 12913, false, LanvitixBoostTimersConfig::venomImmunity),
	SLAYER_SUPERIOR_EVENT(20, "Slayer Superior event (+50%; excludes God Mode)", 4155, false,
		LanvitixBoostTimersConfig::slayerSuperiorEvent);

	static final int FIRST_VARP = 20110;
	static final int LEGACY_TIMER_COUNT = 17;
	static final int V2_TIMER_COUNT = 20;

	private final int slot;
	private final String displayName;
	private final int itemId;
	private final boolean cooldown;
	private final Predicate<LanvitixBoostTimersConfig> visibility;

	TimerDefinition(int slot, String displayName, int itemId, boolean cooldown, Predicate<LanvitixBoostTimersConfig> visibility)
	{
		this.slot = slot;
		this.displayName = displayName;
		this.itemId = itemId;
		this.cooldown = cooldown;
		this.visibility = visibility;
	}

	/**
	 * Adds the slot to FIRST_VARP, so DAMAGE with slot 2 maps to 20112 and the last entry, slot
	 * 20, maps to 20130.
	 */
	int getVarpId()
	{
		return FIRST_VARP + slot;
	}

	String getDisplayName()
	{
		return displayName;
	}

	int getItemId()
	{
		return itemId;
	}

	boolean isCooldown()
	{
		return cooldown;
	}

	/**
	 * Calls the config getter named in the entry, so DAMAGE answers whatever damage() currently
	 * returns and setting changes show on the next call.
	 */
	boolean isVisible(final LanvitixBoostTimersConfig config)
	{
		return visibility.test(config);
	}
}
