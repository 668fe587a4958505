/*
 * Builds the text commands that the plugin sends through COMMAND_SCRIPT. Each builder checks its
 * arguments and throws IllegalArgumentException instead of returning a malformed command; for
 * example, watch(2, 0) gives "salesboard watch2 2 0", and a negative page throws.
 */
package net.runelite.client.plugins.slayorasales;

final class LanvitixSalesTransport
{
	static final int COMMAND_SCRIPT = 49;

	private LanvitixSalesTransport()
	{
	}

	static String watch(int page, int ownPage)
	{
		if (page < 0 || ownPage < 0)
		{
			throw new IllegalArgumentException("Invalid page");
		}
		return "salesboard watch2 " + page + " " + ownPage;
	}

	static String create(int item, int price, int nonce)
	{
		if (item <= 0 || item > 65534 || price <= 0 || nonce <= 0)
		{
			throw new IllegalArgumentException("Invalid offer");
		}
		return "salesboard create " + item + " " + price + " " + nonce;
	}

	static String list(String side, int item, int quantity, int price, int nonce)
	{
		if (!"sell".equals(side) && !"buy".equals(side) || item <= 0 || item > 65534
			|| quantity <= 0 || price <= 0 || nonce <= 0)
		{
			throw new IllegalArgumentException("Invalid listing");
		}
		return "salesboard list " + side + " " + item + " " + quantity + " " + price + " " + nonce;
	}

	static String action(String action, String offerId, int nonce)
	{
		if (!"request".equals(action) && !"cancel".equals(action) && !"dismiss".equals(action)
			|| offerId == null || !offerId.matches("[1-9a-z][0-9a-z]{0,12}") || nonce <= 0)
		{
			throw new IllegalArgumentException("Invalid action");
		}
		return "salesboard " + action + " " + offerId + " " + nonce;
	}
}
