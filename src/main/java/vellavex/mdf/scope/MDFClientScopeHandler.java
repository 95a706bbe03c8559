package vellavex.mdf.scope;

import java.util.EnumSet;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import vellavex.utilities.concurrent.ICallable;

/**
 * Scope handler of a client package. On the client every artifact of the package is in scope,
 * so there is no scope to disable and the code is run as it is.
 */
public class MDFClientScopeHandler implements IMDFScopeHandler {

	public MDFClientScopeHandler(MDFOutermostPackageImpl outermostPackage) {
	}

	@Override
	public <T_Result, T_Exception extends Exception> T_Result runScopeDisabled(ICallable<T_Result, T_Exception> callable) throws T_Exception {
		return callable.call();
	}

	@Override
	public void runScopeDisabled(Runnable runnable) {
		runnable.run();
	}

	@Override
	public <T_Result, T_Exception extends Exception> T_Result runWithScopeStates(EnumSet<MDFScopeState> states, ICallable<T_Result, T_Exception> callable)
			throws T_Exception {
		return callable.call();
	}
}
