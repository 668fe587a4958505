/*
 * Tests device identity resolution through `HWID.resolve`, with the OS name, command runner and
 * file reader all supplied by the test. Linux reads DMI or machine-id files, Windows runs hardware
 * queries, macOS parses ioreg output, and other systems give an empty identity. When a binding
 * path is given, the result is written as "machine" and "identity" lines. A later call reuses the
 * stored identity only while the machine key matches.
 */
package pl.lanlemex.runelite.injector.inject.hwid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Function;

import net.runelite.client.TestProgram;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HWIDTest
{
	private static final String UUID = "4C4C4544-0042-3510-8052-B4C04F564A32";

	@TempDir
	Path home;

	@Test
	void theLoginSendsTheDeviceIdentity() throws Exception
	{
		try (TestProgram program = TestProgram.start(home))
		{
			// This reads the real host, which may yield an empty identity; the login prints that
			// case as "(unavailable)".
			String identity = HWID.hwid();
			// Only the first line of the login output is compared; later lines are ignored.
			assertEquals("Device identity sent with the login: " + (identity.isEmpty() ? "(unavailable)" : identity),
				program.execute("login Zezima").split("\n")[0]);
		}
	}

	@Test
	void linuxPrefersTheDmiUuidThenEitherMachineIdAndKeepsItsBinding() throws Exception
	{
		Path binding = home.resolve(".lanvitix/device-identity.properties");
		// Commands answer nothing here, so only the `product_uuid` file (with its trailing
		// newline) feeds the result.
		assertEquals("e33a527e16977788b4ba1a4376f9588b", resolve("Linux", args -> "", Map.of(
			"/sys/class/dmi/id/product_uuid", UUID + "\n"), binding));
		// On a first run with no binding, the machine key and the identity are the same value and
		// both are written.
		assertEquals("machine=e33a527e16977788b4ba1a4376f9588b\nidentity=e33a527e16977788b4ba1a4376f9588b\n",
			Files.readString(binding));

		// A placeholder UUID and a malformed /etc/machine-id fall through to the dbus copy.
		Map<String, String> files = Map.of("/sys/class/dmi/id/product_uuid", "00000000-0000-0000-0000-000000000000",
			"/etc/machine-id", "not-an-id\n", "/var/lib/dbus/machine-id", "3D1219C7C4C5404AAA1F6D2A48ADFDA4\n");
		// The same binding path is reused, but the new machine key differs, so the identity is
		// recomputed.
		assertEquals("fa1c7df1302b837b00d73ed968fb3783", resolve("Linux", args -> "", files, binding));

		// An identity bound to the same machine comes back; a binding of another machine is replaced.
		Files.writeString(binding, "machine=fa1c7df1302b837b00d73ed968fb3783\nidentity=0123456789abcdef0123456789abcdef\n");
		// The stored machine line matches the computed key, so the stored identity wins over the
		// computed one.
		assertEquals("0123456789abcdef0123456789abcdef", resolve("Linux", args -> "", files, binding));
		Files.writeString(binding, "machine=e33a527e16977788b4ba1a4376f9588b\nidentity=0123456789abcdef0123456789abcdef\n");
		// The stored machine line no longer matches, so the computed identity is returned instead.
		assertEquals("fa1c7df1302b837b00d73ed968fb3783", resolve("Linux", args -> "", files, binding));
		// The mismatched binding has been rewritten with the current machine key.
		assertTrue(Files.readString(binding).startsWith("machine=fa1c7df1302b837b00d73ed968fb3783\n"));
	}

	@Test
	void windowsHashesTheHardwareUnderItsUuidOrMachineGuid() throws Exception
	{
		// Keyed by the probe's first argument: the CIM query, the registry query, then wmic's classes.
		Map<String, String> probes = Map.of("-NoLogo", UUID + "\r\n",
			"baseboard", "SerialNumber\r\nTo be filled by O.E.M.\r\n",
			"cpu", "ProcessorId\r\nBFEBFBFF000906EA\r\n",
			"diskdrive", "SerialNumber\r\nWD-WX12345\r\n");
		// A filler baseboard serial still passes with a real disk serial.
		assertEquals("4249992087b27908a31bc166dee78533", resolve("Windows 11", args -> probes.getOrDefault(args[1], ""),
			Map.of(), null));

		// Without a CIM UUID the registry's MachineGuid keys the identity; without a CPU id it is the identity.
		Map<String, String> weak = Map.of("-NoLogo", "12345678-0000-0000-0000-123456789012",
			"query", "    MachineGuid    REG_SZ    " + UUID + "\r\n", "baseboard", "SerialNumber\r\nPM1A2B3C\r\n");
		// Both Windows cases pass a null binding, so only the returned hash is checked and no file
		// is involved.
		assertEquals("3a74e466132e032bcada6c55623c3b53", resolve("Windows 10", args -> weak.getOrDefault(args[1], ""),
			Map.of(), null));
	}

	@Test
	void macReadsTheIoregUuidAndOtherSystemsHaveNone() throws Exception
	{
		// Unlike the Linux test, this binding sits directly under the temp home.
		Path binding = home.resolve("identity.properties");
		// "Darwin" contains "win" but is not Windows.
		assertEquals("82eca3dc99055a5824682c5e7bd17c17", resolve("Darwin",
			args -> "+-o Mac  <class IOPlatformExpertDevice>\n    \"IOPlatformUUID\" = \"" + UUID + "\"\n", Map.of(), binding));
		// Deleting the binding the macOS case wrote lets the following cases show that nothing new
		// gets written.
		Files.delete(binding);
		// A machine-id file and command output are both present, yet an unknown OS still yields
		// the empty string.
		assertEquals("", resolve("SunOS", args -> UUID, Map.of("/etc/machine-id", "3d1219c7c4c5404aaa1f6d2a48adfda4"),
			binding));
		// On Linux a UUID from command output alone, with no readable files, gives no identity.
		assertEquals("", resolve("Linux", args -> UUID, Map.of(), binding));
		// An empty identity writes no binding file.
		assertFalse(Files.exists(binding), "nothing to bind to");
	}

	private static String resolve(String os, Function<String[], String> command, Map<String, String> files, Path binding)
		throws Exception
	{
		// Paths not in the map read as the empty string, which the resolver treats as absent.
		return HWID.resolve(os, command, path -> files.getOrDefault(path, ""), binding);
	}
}
