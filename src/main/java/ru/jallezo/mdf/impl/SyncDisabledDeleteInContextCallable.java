/*
 * Runs a DeleteInContextCallable built from this object through the owner's repository with
 * container syncing disabled; the return value is always null, as the result type is Void.
 */
package ru.jallezo.mdf.impl;

import vellavex.utilities.concurrent.ICallable;

import almeRel.DeleteInContextCallable;

public class SyncDisabledDeleteInContextCallable implements ICallable<java.lang.Void, java.lang.RuntimeException> {

	public final ru.jallezo.mdf.impl.MDFObjectImpl owner;

	public SyncDisabledDeleteInContextCallable(ru.jallezo.mdf.impl.MDFObjectImpl owner) {
		this.owner = owner;
	}

	@Override
	public java.lang.Void call() {
		owner.repository.runDisabledSyncContainers(new DeleteInContextCallable(this));
		return null;
	}
}
