// Stand-in for the host: the console's profile commands (the profile list and panel of the host's settings window).
package net.runelite.client;

import java.io.PrintStream;
import java.util.Locale;

import javax.inject.Inject;

import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.ConfigProfile;
import net.runelite.client.config.ProfileManager;

class ProfileConsole
{
	static final String HELP = String.join("\n",
		"  profile                                 print the active profile and the logged-in account's key",
		"  profile list                            list the profiles (* active) and the accounts each is default for",
		"  profile create <name>                   e.g. profile create PvM",
		"  profile default <name|id> <account>     chosen when that account logs in, e.g. profile default PvM Zezima");

	private final ConfigManager configManager;
	private final ProfileManager profileManager;

	@Inject
	ProfileConsole(ConfigManager configManager, ProfileManager profileManager)
	{
		this.configManager = configManager;
		this.profileManager = profileManager;
	}

	void run(String[] args, String text, PrintStream out)
	{
		String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
		if (action.isEmpty())
		{
			ConfigProfile active = configManager.getProfile();
			String key = configManager.getRSProfileKey();
			out.println("Active profile: " + active.getName() + " (id " + active.getId() + ")");
			out.println("Account: " + (key == null ? "(not logged in)" : key));
		}
		else if (action.equals("list"))
		{
			try (ProfileManager.Lock lock = profileManager.lock())
			{
				for (ConfigProfile profile : lock.getProfiles())
				{
					out.println((profile.isActive() ? "* " : "  ") + profile.getName() + " (id " + profile.getId() + ")"
						+ (profile.getDefaultForRsProfiles().isEmpty() ? "" : "  default for " + profile.getDefaultForRsProfiles()));
				}
			}
		}
		else if (action.equals("create") && args.length >= 2)
		{
			String name = Console.rest(text, 2, "<name>");
			try (ProfileManager.Lock lock = profileManager.lock())
			{
				ConfigProfile profile = lock.createProfile(name);
				out.println("Created profile " + profile.getName() + " (id " + profile.getId() + ")");
			}
		}
		else if (action.equals("default") && args.length >= 3)
		{
			String key = ConfigManager.rsProfileKey(Console.rest(text, 3, "<account>"));
			try (ProfileManager.Lock lock = profileManager.lock())
			{
				ConfigProfile target = null;
				for (ConfigProfile profile : lock.getProfiles())
				{
					if (profile.getName().equalsIgnoreCase(args[1]) || String.valueOf(profile.getId()).equals(args[1]))
					{
						target = profile;
					}
				}
				if (target == null)
				{
					out.println("No profile named " + args[1]);
					return;
				}
				// An account has one default profile.
				for (ConfigProfile profile : lock.getProfiles())
				{
					profile.getDefaultForRsProfiles().remove(key);
				}
				target.getDefaultForRsProfiles().add(key);
				lock.dirty();
				out.println(target.getName() + " is the default profile for account " + key);
			}
		}
		else
		{
			throw new IllegalArgumentException("usage: profile | profile list | profile create <name>"
				+ " | profile default <name|id> <account>");
		}
	}
}
