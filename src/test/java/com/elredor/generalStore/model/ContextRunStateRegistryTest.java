/*
 * Tests the per-context run states. A state is entered only for the duration of runInState, which
 * returns the callback's value, and it is left afterwards even when a nested run used the same
 * state. TRUST_WORTHY is entered only while the trustedMode system property is true.
 */
package com.elredor.generalStore.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.elredor.generalStore.model.ContextRunStateRegistry.ContextRunStates;
import com.elredor.generalStore.model.ContextRunStateRegistry.ContextRunStates.State;

class ContextRunStateRegistryTest {

	@Test
	void runsInStateAndRestoresIt() {
		ContextRunStates states = ContextRunStateRegistry.getRunStates("ctx-doc");
		// The registry gives the same instance each time for the same context name.
		assertSame(states, ContextRunStateRegistry.getRunStates("ctx-doc"));
		String result = states.runInState(State.CHANGE_DOCUMENTATION_DISABLED, () -> {
			assertTrue(states.isInState(State.CHANGE_DOCUMENTATION_DISABLED));
			// nested run in the same state keeps it
			states.runInState(State.CHANGE_DOCUMENTATION_DISABLED, () -> null);
			assertTrue(states.isInState(State.CHANGE_DOCUMENTATION_DISABLED));
			return "done";
		});
		assertEquals("done", result);
		// Once the outer run ends, the state is off again.
		assertFalse(states.isInState(State.CHANGE_DOCUMENTATION_DISABLED));
	}

	@Test
	void trustedModeOnlyWithSystemProperty() {
		ContextRunStates states = ContextRunStateRegistry.getRunStates("ctx-trust");
		states.runInState(State.TRUST_WORTHY, () -> {
			// Without the system property, the trusted state is not entered even inside its own
			// run.
			assertFalse(states.isInState(State.TRUST_WORTHY));
			return null;
		});
		System.setProperty("trustedMode", "true");
		try {
			// trusted mode inside a run without change documentation is still entered
			states.runInState(State.CHANGE_DOCUMENTATION_DISABLED, () -> states.runInState(State.TRUST_WORTHY, () -> {
				assertTrue(states.isInState(State.TRUST_WORTHY));
				return null;
			}));
			// The state ends with the inner run.
			assertFalse(states.isInState(State.TRUST_WORTHY));
		} finally {
			// The property is cleared in finally, so it does not leak into other tests in the same
			// JVM.
			System.clearProperty("trustedMode");
		}
	}
}
