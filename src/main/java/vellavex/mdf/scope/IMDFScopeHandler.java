/*
 * Declares how code of an outermost package is run with its scope turned off, or in chosen scope
 * states. Each method returns what the callable returns, or throws what it throws; the client
 * handler simply calls it.
 */
package vellavex.mdf.scope;

import vellavex.utilities.concurrent.ICallable;

import java.util.EnumSet;

/**
 * Runs code of an outermost package in a given scope state.
 */
public interface IMDFScopeHandler {

    enum MDFScopeState {
        DISABLED, DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE
    }

    <T_Result, T_Exception extends Exception> T_Result runScopeDisabled(ICallable<T_Result, T_Exception> callable) throws T_Exception;

    void runScopeDisabled(Runnable runnable);

    <T_Result, T_Exception extends Exception> T_Result runWithScopeStates(EnumSet<MDFScopeState> states, ICallable<T_Result, T_Exception> callable)
        throws T_Exception;
}
