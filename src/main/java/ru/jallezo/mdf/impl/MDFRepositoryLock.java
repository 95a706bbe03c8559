package ru.jallezo.mdf.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The lock of a package. While a thread runs code under it, no other thread can start an
 * operation (operationStarted waits for the lock). Before running, the thread waits until the
 * open operations of the package are finished; operationFinished signals when the count is 0.
 */
class MDFRepositoryLock {

	final ReentrantLock _lock = new ReentrantLock();
	private final Condition _operationCountIs0 = _lock.newCondition();
	private final MDFOutermostPackageImpl _repository;
	private volatile Thread _lockThread;

	MDFRepositoryLock(MDFOutermostPackageImpl repository) {
		_repository = repository;
	}

	/**
	 * Must be called by the thread holding the lock.
	 */
	void signalOperationCountIs0() {
		_operationCountIs0.signalAll();
	}

	<T> T runRepositoryLocked(Callable<T> callable) throws Exception {
		lock();
		try {
			return callable.call();
		} finally {
			unlock();
		}
	}

	void runRepositoryLocked(Runnable runnable) throws InterruptedException {
		lock();
		try {
			runnable.run();
		} finally {
			unlock();
		}
	}

	/**
	 * Interrupts the thread waiting for or running under the lock, if any.
	 */
	void interruptRepositoryLockThread() {
		Thread thread = _lockThread;
		if (thread != null) {
			thread.interrupt();
		}
	}

	private void lock() throws InterruptedException {
		_lock.lockInterruptibly();
		// a nested call of the same thread does not wait again
		if (_lock.getHoldCount() > 1) {
			return;
		}
		_lockThread = Thread.currentThread();
		try {
			while (_repository.hasOpenOperation()) {
				_operationCountIs0.await();
			}
		} catch (InterruptedException e) {
			unlock();
			throw e;
		}
	}

	private void unlock() {
		if (_lock.getHoldCount() == 1) {
			_lockThread = null;
		}
		_lock.unlock();
	}
}
