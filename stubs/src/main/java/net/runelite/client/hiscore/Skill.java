// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.hiscore;

/**
 * One hiscore line; -1 marks an unknown value.
 */
public final class Skill
{
	private final int rank;
	private final int level;
	private final long experience;

	public Skill(int rank, int level, long experience)
	{
		this.rank = rank;
		this.level = level;
		this.experience = experience;
	}

	public int getRank()
	{
		return rank;
	}

	public int getLevel()
	{
		return level;
	}

	public long getExperience()
	{
		return experience;
	}
}
