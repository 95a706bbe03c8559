/*
 * Runs a NextXmiIdCallable built from this object through the owner package's scope handler with
 * scope handling disabled, and returns its string result; the owner is fixed at construction.
 */
package ru.jallezo.mdf.impl;

import vellavex.utilities.concurrent.ICallable;

import almeRel.NextXmiIdCallable;

public class ScopeDisabledNextXmiIdCallable implements ICallable<java.lang.String, java.lang.RuntimeException> {

	public final ru.jallezo.mdf.impl.MDFOutermostPackageImpl owner;

	public ScopeDisabledNextXmiIdCallable(ru.jallezo.mdf.impl.MDFOutermostPackageImpl owner) {
		this.owner = owner;
	}

	@Override
	public java.lang.String call() {
		return owner.getMdfScopeHandler().runScopeDisabled(new NextXmiIdCallable(this));
	}
}
