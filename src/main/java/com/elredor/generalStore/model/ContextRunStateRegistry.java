package com.elredor.generalStore.model;

import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.concurrent.ThreadUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps one ContextRunStates per key. It is created on the first request and kept for as long as
 * the class is loaded.
 */
public class ContextRunStateRegistry {
	public static class ContextRunStates {

		/**
		 * Makes getOwner public so runInState can compare the lock holder with the calling
		 * thread's top-level parent.
		 */
		static final class OwnerProvidingReentrantLock extends ReentrantLock {
			private static final long serialVersionUID = -1208504597679193622L;

			private OwnerProvidingReentrantLock()
			{
				super();
			}

			@Override
			public Thread getOwner()
			{
				return super.getOwner();
			}
		}

		public enum State {
			/**
			 * Allows to run in a trust worthy mode.
			 */
			TRUST_WORTHY,
			
			/**
			 * Turns off the normal documentation of changes.
			 */
			CHANGE_DOCUMENTATION_DISABLED
		}
		private boolean trustedModeActive = false;
		private OwnerProvidingReentrantLock trustedModeLock = new OwnerProvidingReentrantLock();
		private boolean changeDocumentationDisabled = false;
		private OwnerProvidingReentrantLock changeDocumentationLock = new OwnerProvidingReentrantLock();
		
		/**
		 * Runs the <code>callable</code> in the state.
		 * The state is not changed, if the model is already in the state (top level parent = current thread) or if the state is not implemented.
		 * @param state the state in which to run.
		 * @param callable the callable will be called on return.
		 * @return the result of the <code>callable</code>.
		 * @throws T_CallException if the call throws an exception.
		 */
		@SuppressWarnings("unchecked")
		public <T_Result, T_CallException extends Exception> T_Result runInState(State state, ICallable<T_Result, T_CallException> callable) throws T_CallException {
			switch (state) {
				case TRUST_WORTHY: {
					// If the trusted-mode lock is held by this thread's top-level parent,
					// the callable runs directly without taking any lock.
					if (trustedModeLock.getOwner() != null && trustedModeLock.getOwner() == ThreadUtils.getTopLevelParentThreadForChildThread(Thread.currentThread())) {
						// do not change the state if we are already in it. 
						return callable.call();
					}
					// Runs in this state are serialized across threads. The lock is reentrant, so
					// a nested call from the same thread proceeds.
					trustedModeLock.lock();
					// The previous value is restored in finally even when the callable throws, so
					// nested runs unwind in order.
					boolean oldValue = trustedModeActive;
					try {
						// Trusted mode is on only when the system property "trustedMode" equals
						// "true".
						trustedModeActive = Boolean.getBoolean("trustedMode");
						return callable.call();
					} finally {
						// activate the right trusted mode state again.
						trustedModeActive = oldValue;
						trustedModeLock.unlock();
					}
				}
				case CHANGE_DOCUMENTATION_DISABLED: {
					if (changeDocumentationLock.getOwner() != null && changeDocumentationLock.getOwner() == ThreadUtils.getTopLevelParentThreadForChildThread(Thread.currentThread())) {
						// do not change the state if we are already in it. 
						return callable.call();
					}
					changeDocumentationLock.lock();
					boolean oldValue = changeDocumentationDisabled;
					try {
						changeDocumentationDisabled = true;
						return callable.call();
					} finally {
						// activate the previous change documentation state again.
						changeDocumentationDisabled = oldValue;
						changeDocumentationLock.unlock();
					}
				}
			}
			return null; // should never happen.
		}
		
		/**
		 * Reads the flags set by runInState without taking either lock.
		 */
		public boolean isInState(State state) {
			switch (state) {
				case TRUST_WORTHY: {
					return trustedModeActive;
				}
				case CHANGE_DOCUMENTATION_DISABLED: {
					return changeDocumentationDisabled;
				}
				default: {
					return false;
				}
			}
		}
	}
	
	private static Map<String, ContextRunStates> statesByKey = new HashMap<String, ContextRunStates>();
	
	public static synchronized ContextRunStates getRunStates(String key) {
		ContextRunStates runStates = statesByKey.get(key);
		if (runStates == null) {
			runStates = new ContextRunStates(); 
			statesByKey.put(key, runStates);
		}
		return runStates;
	}
}
