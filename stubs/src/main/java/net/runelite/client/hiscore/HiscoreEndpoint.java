// Stand-in for the host client framework: only the members this repository calls.
package net.runelite.client.hiscore;

import okhttp3.HttpUrl;

public enum HiscoreEndpoint
{
	NORMAL;

	/**
	 * HiscoreClient adds only the query ("q", "limit") to this URL, so it names the search
	 * endpoint itself: the system property lanvitix.hiscore.url, by default the stand-in
	 * server's root on this machine.
	 */
	public HttpUrl getHiscoreURL()
	{
		return HttpUrl.get(System.getProperty("lanvitix.hiscore.url", "http://127.0.0.1:8085/"));
	}
}
