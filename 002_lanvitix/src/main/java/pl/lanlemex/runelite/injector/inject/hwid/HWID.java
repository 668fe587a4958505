/*
 * Derives a 32-hex-digit device identity from hardware identifiers and caches it in memory and in
 * a properties file under the user's home directory. getHWID runs resolve once per process with
 * real command and file readers. resolve picks OS-specific sources, hashes a stable machine UUID
 * or machine-id with MD5, and returns any identity already bound to that stable value in the file.
 * On Windows, a hash of baseboard, CPU and disk serials is preferred when available, and the
 * chosen identity is written back under the stable value. Failed probes give empty strings rather
 * than exceptions.
 */
package pl.lanlemex.runelite.injector.inject.hwid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HWID
{
	private static final Pattern UUID = Pattern.compile("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
	private static final String CACHE_DIR = ".lanvitix";
	private static final String CACHE_FILE = "device-identity.properties";
	private static final String FALLBACK_SCOPE = "lanvitix:device:v1:";
	/**
	 * Set only after a non-empty identity is found; together with the synchronized getHWID, later
	 * calls skip every probe.
	 */
	private static volatile String cached;

	private HWID()
	{
	}

	/**
	 * Returns "" instead of throwing, for example when no source yields a value or MD5 is
	 * unavailable.
	 */
	public static String hwid()
	{
		try
		{
			return getHWID();
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	public static synchronized String getHWID() throws Exception
	{
		if (cached != null)
		{
			return cached;
		}

		Path bindingPath = Paths.get(System.getProperty("user.home"), CACHE_DIR, CACHE_FILE);
		String computed = resolve(System.getProperty("os.name", ""), HWID::command, HWID::readFile, bindingPath);

		if (computed.isEmpty())
		{
			throw new IOException("Device identity unavailable");
		}

		cached = computed;
		return computed;
	}

	/**
	 * The function parameters let callers substitute command execution and file reads; the OS name
	 * decides which probes run.
	 */
	static String resolve(String osName, Function<String[], String> command, Function<String, String> readFile,
		Path bindingPath) throws Exception
	{
		String os = osName.toLowerCase(Locale.ROOT);
		// Excludes "darwin" because that name contains "win".
		boolean isWindows = os.contains("win") && !os.contains("darwin");
		String stableSource = "";

		if (isWindows)
		{
			String uuid = uuid(command.apply(new String[]{
				windowsTool("WindowsPowerShell/v1.0/powershell.exe"),
				"-NoLogo", "-NoProfile", "-NonInteractive", "-Command",
				"$ErrorActionPreference='Stop'; (Get-CimInstance -ClassName Win32_ComputerSystemProduct).UUID"
			}));
			if (!uuid.isEmpty())
			{
				stableSource = hash(FALLBACK_SCOPE + "windows:uuid:" + uuid, StandardCharsets.UTF_8);
			}

			// The registry MachineGuid is tried only when the CIM UUID probe gave nothing valid.
			if (stableSource.isEmpty())
			{
				uuid = uuid(command.apply(new String[]{
					windowsTool("reg.exe"), "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
					"/v", "MachineGuid", "/reg:64"
				}));
				if (!uuid.isEmpty())
				{
					stableSource = hash(FALLBACK_SCOPE + "windows:machine-guid:" + uuid, StandardCharsets.UTF_8);
				}
			}
		}
		else if (os.contains("mac") || os.contains("darwin"))
		{
			String output = command.apply(new String[]{"/usr/sbin/ioreg", "-rd1", "-c", "IOPlatformExpertDevice"});
			Matcher matcher = Pattern.compile("\"IOPlatformUUID\"\\s*=\\s*\"([^\"]+)\"").matcher(output);
			if (matcher.find())
			{
				String uuid = uuid(matcher.group(1));
				if (!uuid.isEmpty())
				{
					stableSource = hash(FALLBACK_SCOPE + "mac:" + uuid, StandardCharsets.UTF_8);
				}
			}
		}
		else if (os.contains("nux") || os.contains("nix") || os.contains("aix"))
		{
			String uuid = uuid(readFile.apply("/sys/class/dmi/id/product_uuid"));
			if (!uuid.isEmpty())
			{
				stableSource = hash(FALLBACK_SCOPE + "linux:dmi:" + uuid, StandardCharsets.UTF_8);
			}

			if (stableSource.isEmpty())
			{
				String machineId = readFile.apply("/etc/machine-id").trim().toLowerCase(Locale.ROOT);
				// Falls back to the dbus machine-id when /etc/machine-id is missing or is not 32
				// hex digits.
				if (!validHash(machineId))
				{
					machineId = readFile.apply("/var/lib/dbus/machine-id").trim().toLowerCase(Locale.ROOT);
				}
				if (validHash(machineId))
				{
					stableSource = hash(FALLBACK_SCOPE + "linux:machine:" + machineId, StandardCharsets.UTF_8);
				}
			}
		}

		// Prefer an identity previously bound to this machine's stable source
		if (!stableSource.isEmpty())
		{
			// A matching binding returns before the Windows serial probes run, so the identity
			// stays fixed even if those serials change later.
			String cachedValue = readBinding(bindingPath, stableSource);
			if (!cachedValue.isEmpty())
			{
				return cachedValue;
			}
		}

		String computedSource = "";

		if (isWindows)
		{
			String baseboard = command.apply(new String[]{windowsTool("wbem/wmic.exe"), "baseboard", "get", "serialNumber"});
			String cpu = command.apply(new String[]{windowsTool("wbem/wmic.exe"), "cpu", "get", "ProcessorId"});
			String disk = rawFirstValue(command.apply(new String[]{windowsTool("wbem/wmic.exe"), "diskdrive", "get", "serialnumber"}), "SerialNumber");
			// Needs non-blank baseboard output, a valid baseboard or disk serial, and a valid CPU
			// id. The hash uses the raw baseboard and CPU outputs, headers included and line
			// breaks removed, encoded in the platform default charset.
			if (!baseboard.trim().isEmpty() && (!firstValue(baseboard, "SerialNumber").isEmpty() || validSerial(disk))
				&& !firstValue(cpu, "ProcessorId").isEmpty())
			{
				computedSource = hash(collapseLines(baseboard) + " " + collapseLines(cpu) + " " + disk, Charset.defaultCharset());
			}
		}

		// Off Windows, computedSource is always empty, so the result is the stable hash. The
		// binding is written only when a stable source exists to key it.
		String result = computedSource.isEmpty() ? stableSource : computedSource;
		if (!result.isEmpty() && !stableSource.isEmpty())
		{
			writeBinding(bindingPath, stableSource, result);
		}
		return result;
	}

	static String firstValue(String output, String header)
	{
		String value = rawFirstValue(output, header);
		return validSerial(value) ? value : "";
	}

	/**
	 * Returns the first non-blank trimmed line that is not the header (compared
	 * case-insensitively), or "" if there is none. For example, "SerialNumber\r\nABC123\r\n" gives
	 * "ABC123".
	 */
	static String rawFirstValue(String output, String header)
	{
		for (String line : output.split("\\r\\n|\\n|\\r"))
		{
			String value = line.trim();
			if (!value.isEmpty() && !value.equalsIgnoreCase(header))
			{
				return value;
			}
		}

		return "";
	}

	/**
	 * Rejects values with fewer than four letters or digits after other characters are stripped.
	 * It also rejects runs of only 0, f or 1, the strings 123456789 and 1234567890, and values
	 * containing listed filler phrases.
	 */
	static boolean validSerial(String value)
	{
		String raw = value.trim().toLowerCase(Locale.ROOT);
		String normalized = raw.replaceAll("[^a-z0-9]", "");
		return normalized.length() >= 4
			&& !normalized.matches("0+|f+|1+|1234567890?")
			&& !raw.contains("to be filled") && !raw.contains("default")
			&& !raw.contains("unknown") && !raw.contains("not specified")
			&& !raw.contains("not applicable") && !raw.contains("system serial")
			&& !raw.contains("none") && !raw.contains("oem");
	}

	/**
	 * Takes the first UUID-shaped substring and lowercases it. It returns "" if the hex digits are
	 * all 0 or all f, or if the value equals the one listed constant.
	 */
	static String uuid(String value)
	{
		Matcher matcher = UUID.matcher(value);
		if (!matcher.find())
		{
			return "";
		}

		String result = matcher.group().toLowerCase(Locale.ROOT);
		return validHash(result.replace("-", "")) && !result.equals("12345678-0000-0000-0000-123456789012") ? result : "";
	}

	/**
	 * Requires exactly 32 lowercase hex digits that are not all 0s or all fs, so callers lowercase
	 * the value first.
	 */
	static boolean validHash(String value)
	{
		return value.matches("[a-f0-9]{32}") && !value.matches("0+|f+");
	}

	static String collapseLines(String value)
	{
		return value.replace("\r", "").replace("\n", "");
	}

	/**
	 * Produces the MD5 digest of the value's bytes in the given charset as 32 lowercase hex
	 * digits; b & 255 turns negative bytes into 0..255 before formatting.
	 */
	static String hash(String value, Charset charset) throws Exception
	{
		byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(charset));
		StringBuilder builder = new StringBuilder(32);
		for (byte b : digest)
		{
			builder.append(String.format(Locale.ROOT, "%02x", b & 255));
		}
		return builder.toString();
	}

	/**
	 * Returns the stored identity only if the file's machine key equals stableSource and the
	 * identity is a valid hash. Any read or parse failure yields "".
	 */
	private static String readBinding(Path path, String stableSource)
	{
		if (path == null) return "";

		try (InputStream input = Files.newInputStream(path))
		{
			Properties properties = new Properties();
			properties.load(input);
			String value = properties.getProperty("identity", "");
			return stableSource.equals(properties.getProperty("machine")) && validHash(value) ? value : "";
		}
		catch (IOException | IllegalArgumentException | SecurityException ignored)
		{
		}

		return "";
	}

	/**
	 * Writes a temporary file in the same directory and then moves it over the target, so the
	 * target is replaced in one step rather than written in place. Errors are ignored, and the
	 * finally block deletes any leftover temporary file.
	 */
	private static void writeBinding(Path path, String stableSource, String identity)
	{
		if (path == null) return;

		Path temporary = null;
		try
		{
			Files.createDirectories(path.getParent());
			temporary = Files.createTempFile(path.getParent(), "device-identity-", ".tmp");
			Files.write(temporary, ("machine=" + stableSource + "\nidentity=" + identity + "\n")
				.getBytes(StandardCharsets.US_ASCII));
			Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException | SecurityException ignored)
		{
		}
		finally
		{
			if (temporary != null)
			{
				try
				{
					Files.deleteIfExists(temporary);
				}
				catch (IOException | SecurityException ignored)
				{
				}
			}
		}
	}

	private static String windowsTool(String relativePath)
	{
		// Falls back to C:\Windows when SystemRoot is not set.
		String root = System.getenv("SystemRoot");
		return Paths.get(root == null ? "C:\\Windows" : root, "System32", relativePath.replace('/', '\\')).toString();
	}

	private static String readFile(String path)
	{
		try
		{
			Path file = Paths.get(path);
			// Files larger than 4096 bytes are treated as unreadable.
			if (Files.size(file) > 4096) return "";

			return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		}
		catch (IOException |
			   SecurityException e)
		{
			return "";
		}
	}

	/**
	 * Runs the command with stderr merged into stdout and drains the output on a daemon thread, so
	 * a full pipe cannot block the child. Output beyond 65536 bytes kills the process. The method
	 * returns "" on a start failure, after four seconds without exit, on a non-zero exit, or if
	 * the reader is still alive after one second; otherwise it returns the output decoded with the
	 * default charset.
	 */
	static String command(String[] command)
	{
		Process process = null;
		try
		{
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			Process running = process;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			Thread reader = new Thread(() ->
			{
				try (InputStream input = running.getInputStream())
				{
					byte[] buffer = new byte[1024];
					int read;
					while ((read = input.read(buffer)) != -1)
					{
						if (output.size() + read > 65536)
						{
							running.destroyForcibly();
							return;
						}
						output.write(buffer, 0, read);
					}
				}
				catch (IOException ignored)
				{
				}
			}, "lanvitix-device-probe");
			reader.setDaemon(true);
			reader.start();

			if (!process.waitFor(4, TimeUnit.SECONDS))
			{
				return "";
			}

			reader.join(1000L);
			return reader.isAlive() || process.exitValue() != 0 ? "" : new String(output.toByteArray(), Charset.defaultCharset());
		}
		catch (IOException | SecurityException ignored)
		{
			return "";
		}
		catch (InterruptedException ignored)
		{
			// Restores the interrupt flag so that callers can still see it.
			Thread.currentThread().interrupt();
			return "";
		}
		finally
		{
			// Forcibly destroys any started process on every exit path, including timeouts.
			if (process != null)
			{
				process.destroyForcibly();
			}
		}
	}

	/**
	 * Returns the first disk serial from wmic output that passes validSerial, or "" if none does.
	 */
	public static String getHDDSerialNumber(String drive)
	{
		return firstValue(command(new String[]{windowsTool("wbem/wmic.exe"), "diskdrive", "get", "serialnumber"}), "SerialNumber");
	}

	/**
	 * Checks mac and darwin first because "darwin" contains "win"; any other unmatched name
	 * throws.
	 */
	public static String getCurrentOS()
	{
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (!os.contains("mac") && !os.contains("darwin"))
		{
			if (os.contains("win"))
			{
				return "windows";
			}
			else if (os.contains("nix") || os.contains("nux") || os.contains("aix"))
			{
				return "unix";
			}
			else
			{
				throw new IllegalStateException("Unsupported operating system");
			}
		}
		else
		{
			return "mac";
		}
	}
}
