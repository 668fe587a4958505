/*
 * Checks how VoiceConsentGate hands out request ids. At most one request is pending, and 0 means
 * no new request was issued. Reset makes an earlier id unacceptable, cancelling a stale id leaves
 * the current request pending, and once consent is accepted no further request is issued.
 */
package net.runelite.client.plugins.slayoravoice;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VoiceConsentGateTest
{
	@Test
	void onlyTheCurrentRequestCanBeAccepted()
	{
		VoiceConsentGate gate = new VoiceConsentGate();
		long first = gate.request();
		assertEquals(0, gate.request(), "no second dialog while one is pending");
		gate.reset();
		assertFalse(gate.accept(first), "a dialog answered after voice was turned off");
		long second = gate.request();
		gate.cancel(first);
		assertTrue(gate.isPending(second), "cancelling a stale request keeps the current one");
		assertTrue(gate.accept(second));
		assertTrue(gate.isAccepted());
		// After acceptance there is nothing left to ask, so request again returns 0.
		assertEquals(0, gate.request());
	}
}
