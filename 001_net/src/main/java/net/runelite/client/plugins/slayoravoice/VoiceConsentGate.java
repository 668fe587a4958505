/*
 * Tracks one consent prompt through pending and accepted states. Each request gets a generation
 * number, so answers to a cancelled or superseded prompt are ignored. Callers pass the token from
 * request back to accept or cancel.
 */
package net.runelite.client.plugins.slayoravoice;

final class VoiceConsentGate
{
	private long generation;
	private boolean pending;
	private boolean accepted;

	synchronized long request()
	{
		if (pending || accepted)
		{
			// Zero means no new prompt was opened. Real tokens start at 1 because generation
			// begins at zero and is incremented before it is returned.
			return 0;
		}
		pending = true;
		return ++generation;
	}

	synchronized boolean accept(long requestGeneration)
	{
		if (!pending || requestGeneration != generation)
		{
			return false;
		}
		pending = false;
		accepted = true;
		return true;
	}

	synchronized void cancel(long requestGeneration)
	{
		if (pending && requestGeneration == generation)
		{
			reset();
		}
	}

	// Advancing the generation invalidates any outstanding request.
	synchronized void reset()
	{
		generation++;
		pending = false;
		accepted = false;
	}

	synchronized boolean isAccepted()
	{
		return accepted;
	}

	synchronized boolean isPending()
	{
		return pending;
	}

	synchronized boolean isPending(long requestGeneration)
	{
		return pending && generation == requestGeneration;
	}
}
