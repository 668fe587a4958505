/*
 * Looks up one player's hiscore by sending a name search to an HTTP endpoint and handing the JSON
 * to LanvitixHiscoreMapper. Both the blocking and the future-based paths share buildRequest, which
 * normalizes the name and searches on one segment of it, and processResponse, which checks status
 * and body before mapping. Failures of any kind reach the caller as IOException, either thrown or
 * set on the future. A null result means no player's name matched exactly.
 */
package net.runelite.client.hiscore;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@Singleton
public class HiscoreClient
{
	private final OkHttpClient client;
	private final Gson gson;

	@Inject
	private HiscoreClient(OkHttpClient client, Gson gson)
	{
		// Builds on the injected client's settings but turns off redirects and bounds each call to
		// 10s connect, 15s read and 20s overall.
		this.client = client.newBuilder()
			.followRedirects(false)
			.followSslRedirects(false)
			.connectTimeout(10, TimeUnit.SECONDS)
			.readTimeout(15, TimeUnit.SECONDS)
			.callTimeout(20, TimeUnit.SECONDS)
			.build();
		this.gson = gson;
	}

	public HiscoreResult lookup(String username) throws IOException
	{
		return lookup(username, HiscoreEndpoint.NORMAL);
	}

	public HiscoreResult lookup(String username, HiscoreEndpoint endpoint) throws IOException
	{
		return lookup(username, HiscoreEndpoint.NORMAL.getHiscoreURL());
	}

	private HiscoreResult lookup(String username, HttpUrl url) throws IOException
	{
		// try-with-resources closes the response after mapping, and a RuntimeException from
		// building, executing or mapping is rewrapped as an IOException.
		try (Response response = client.newCall(buildRequest(username, url)).execute())
		{
			return processResponse(username, response);
		}
		catch (RuntimeException ex)
		{
			throw asIOException(ex);
		}
	}

	public CompletableFuture<HiscoreResult> lookupAsync(String username, HiscoreEndpoint endpoint)
	{
		CompletableFuture<HiscoreResult> future = new CompletableFuture<>();
		try
		{
			Call call = client.newCall(buildRequest(username, HiscoreEndpoint.NORMAL.getHiscoreURL()));
			// Propagate future cancellation to the HTTP call. OkHttp's call.cancel() is a
			// no-op if the call already completed, so this handler is safe after completion.
			future.whenComplete((result, error) ->
			{
				if (future.isCancelled())
				{
					call.cancel();
				}
			});
			// enqueue returns at once; one of the callbacks later completes the future on OkHttp's
			// dispatcher thread.
			call.enqueue(new Callback()
			{
				@Override
				public void onFailure(Call call, IOException e)
				{
					future.completeExceptionally(e);
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException
				{
					// Closes the response even when processResponse throws, so a failed mapping
					// still releases the body.
					try (response)
					{
						future.complete(processResponse(username, response));
					}
					catch (IOException | RuntimeException ex)
					{
						future.completeExceptionally(asIOException(ex));
					}
				}
			});
		}
		catch (IOException | RuntimeException ex)
		{
			// Errors raised while building the request, such as an empty username, complete the
			// future exceptionally instead of being thrown to the caller.
			future.completeExceptionally(asIOException(ex));
		}
		return future;
	}

	private static Request buildRequest(String username, HttpUrl url) throws IOException
	{
		String normalizedUsername = LanvitixHiscoreMapper.normalizeUsername(username);
		if (normalizedUsername.isEmpty())
		{
			throw new IOException("A Lanvitix username is required");
		}

		// The search uses only the longest alphanumeric segment, and exact filtering happens later
		// in the mapper. For example "Mr_Foo-Bar1" normalizes to "mr foo-bar1", splits into "mr",
		// "foo" and "bar1", and queries "bar1". Ties keep the first segment, since only a strictly
		// longer one replaces it.
		String query = "";
		for (String segment : normalizedUsername.split("[^a-z0-9]+"))
		{
			if (segment.length() > query.length())
			{
				query = segment;
			}
		}
		// A name made only of separators, such as "---", leaves no segment and so an empty query.
		if (query.isEmpty())
		{
			throw new IOException("A valid Lanvitix username is required");
		}

		// The limit of 10000 pairs with the mapper's rule that a list of 10,000 or more players
		// may be truncated.
		HttpUrl requestUrl = url.newBuilder()
			.addQueryParameter("q", query)
			.addQueryParameter("limit", "10000")
			.build();

		return new Request.Builder()
			.url(requestUrl)
			.header("Accept", "application/json")
			.build();
	}

	private HiscoreResult processResponse(String username, Response response) throws IOException
	{
		// Any non-2xx status fails, and the code is included in the message.
		if (!response.isSuccessful())
		{
			throw new IOException("Lanvitix hiscores request failed: HTTP " + response.code());
		}
		if (response.body() == null)
		{
			throw new IOException("Lanvitix hiscores returned no response body");
		}

		try
		{
			// Gson parse errors are runtime exceptions, so a malformed body is reported as an
			// IOException with the cause attached.
			return LanvitixHiscoreMapper.map(username, gson.fromJson(response.body().charStream(), JsonElement.class));
		}
		catch (RuntimeException ex)
		{
			throw new IOException("Invalid Lanvitix hiscores response", ex);
		}
	}

	private static IOException asIOException(Exception ex)
	{
		// IOExceptions pass through unchanged and every other exception is wrapped.
		return ex instanceof IOException ? (IOException) ex : new IOException("Lanvitix hiscores lookup failed", ex);
	}
}
