/*
 * Exercises services of the outermost package on the MOF repository itself: event delivery, undo
 * and redo through a caller-supplied manager, read-only mode, the repository lock and
 * transactions, branch names, context UUID replacements, change-documentation state and XMI id
 * generation. JUnit creates a new instance per test method, so each test gets a fresh package with
 * one MofClass instance. UndoStack and recorder are also used by GeneratedRepositoryTest.
 */
package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jmi.model.MofClass;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

import com.elredor.generalStore.model.ContextRunStateRegistry;
import com.elredor.generalStore.model.ContextRunStateRegistry.ContextRunStates.State;
import com.elredor.generalStore.model.GIllegalModelAccessException;

import almeRel.IdentifiedElement;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage.EVENT_POLICY;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFBranchEvent;
import ru.jallezo.mdf.ext.event.MDFContextMappingEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import vellavex.mdf.exception.RepositoryLockedException;
import vellavex.mmregistry.MetamodelIdentifier;

/**
 * The repository, run on the MOF repository.
 */
class RepositoryJobsTest {

	private final MOFModelPackageImpl pkg = new MOFModelPackageImpl();

	private final MDFObject clazz = pkg.create(MofClass.class);

	/**
	 * An undo manager as a caller supplies one: a stack of the enlisted actions.
	 */
	static class UndoStack implements MDFUndoManager {
		/**
		 * The most recent action is on top; undo moves the top action to undone and redo moves it
		 * back.
		 */
		final Deque<MDFUndoableAction> done = new ArrayDeque<MDFUndoableAction>();
		final Deque<MDFUndoableAction> undone = new ArrayDeque<MDFUndoableAction>();
		/**
		 * While either flag is set, enlistUndo drops incoming actions, so replaying an action does
		 * not push new entries.
		 */
		boolean undoing, redoing;

		public void enlistUndo(MDFUndoableAction action) {
			if (!undoing && !redoing) {
				done.push(action);
			}
		}

		void undo() {
			undoing = true;
			try {
				// The action is pushed onto undone before it runs, so it can be redone; with
				// nothing done, peek gives null and ArrayDeque.push throws NullPointerException.
				undone.push(done.peek());
				done.pop().undo();
			} finally {
				// The flag is reset even if the action throws, so later changes are enlisted
				// again.
				undoing = false;
			}
		}

		void redo() {
			redoing = true;
			try {
				done.push(undone.peek());
				// Same order as undo, mirrored: the action returns to done before it is replayed.
				undone.pop().redo();
			} finally {
				redoing = false;
			}
		}

		public boolean isUndoing() {
			return undoing;
		}

		public boolean isRedoing() {
			return redoing;
		}

		public boolean isMerging() {
			return false;
		}
	}

	/**
	 * A listener that records the first argument of every call with the method's name.
	 */
	static <T> T recorder(Class<T> type, List<Object[]> calls) {
		// A proxy for the single listener interface; equals and hashCode go by identity, so the
		// package can hold the listener as a distinct object.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getName().equals("equals")) {
				return proxy == args[0];
			}
			if (method.getName().equals("hashCode")) {
				return System.identityHashCode(proxy);
			}
			// Calls returning boolean answer false and are not recorded.
			if (method.getReturnType() == boolean.class) {
				return false;
			}
			// Only the method name and the first argument are kept; a call without arguments is
			// recorded with null.
			calls.add(new Object[] { method.getName(), args == null ? null : args[0] });
			return null;
		}));
	}

	@Test
	void eventsReachListenerAtTheEndOfTheOutermostOperation() {
		List<Object[]> calls = new ArrayList<Object[]>();
		boolean[] readOnlyInListener = new boolean[1];
		// Two listeners: the recorder, and one that samples the read-only state while
		// propertyChanged runs.
		pkg.addMDFFeatureListener(recorder(MDFFeatureListener.class, calls));
		pkg.addMDFFeatureListener(new MDFFeatureListener() {
			public void propertyChanged(MDFFeatureEvent event) {
				readOnlyInListener[0] = pkg.isReadOnly();
			}

			public void created(MDFFeatureEvent event) {
			}

			public void removed(MDFFeatureEvent event) {
			}
		});
		clazz.mdfSetValue("name", "A");
		assertTrue(calls.isEmpty(), "no events while the policy is DISABLED");

		// Even with IMMEDIATE, events are held while an operation is open and delivered when the
		// outermost one finishes.
		pkg.setEventPolicy(EVENT_POLICY.IMMEDIATE);
		pkg.operationStarted();
		clazz.mdfSetValue("name", "B");
		assertTrue(calls.isEmpty(), "events wait for the outermost operation");
		pkg.operationFinished();
		assertEquals(1, calls.size());
		MDFFeatureEvent event = (MDFFeatureEvent) calls.get(0)[1];
		assertEquals("propertyChanged", calls.get(0)[0]);
		assertSame(clazz, event.getSource());
		assertEquals(2, event.getType());
		// Listeners see the package read-only, and the mode is off again after delivery.
		assertTrue(readOnlyInListener[0], "listeners run in read-only mode");
		assertFalse(pkg.isReadOnly());
	}

	@Test
	void undoRestoresAndRedoReappliesChanges() throws Exception {
		UndoStack undo = new UndoStack();
		pkg.addUndoManager(undo);
		// A second undo manager is refused with TooManyListenersException.
		assertThrows(TooManyListenersException.class, () -> pkg.addUndoManager(new UndoStack()));
		MDFObject attribute = pkg.create(javax.jmi.model.Attribute.class);
		clazz.mdfSetValue("name", "A");
		clazz.mdfSetValue("name", "B");
		((List) clazz.mdfGetValue("contents")).add(attribute);

		// Undo runs in reverse: first the contents add, which also clears the attribute's
		// composite, then the rename from A to B.
		undo.undo();
		assertTrue(((List) clazz.mdfGetValue("contents")).isEmpty());
		assertNull(attribute.refImmediateComposite());
		undo.undo();
		assertEquals("A", clazz.mdfGetValue("name"));
		// Redo reapplies in original order: first the name B, then the contents.
		undo.redo();
		assertEquals("B", clazz.mdfGetValue("name"));
		undo.redo();
		assertSame(clazz, attribute.refImmediateComposite());
	}

	@Test
	void changeInReadOnlyModeIsRefusedAndReported() {
		List<Object[]> calls = new ArrayList<Object[]>();
		pkg.addMDFRefusedActionListener(recorder(IMDFRefusedActionListener.class, calls));
		clazz.mdfSetValue("name", "A");
		// The finally block turns read-only off again even if the assertion fails, so the checks
		// below still run on a writable package.
		pkg.setReadOnly(true);
		try {
			assertThrows(GIllegalModelAccessException.class, () -> clazz.mdfSetValue("name", "B"));
		} finally {
			pkg.setReadOnly(false);
		}
		assertEquals("A", clazz.mdfGetValue("name"));
		// The refused change reaches the refused-action listener exactly once, and no operation
		// stays open, so the later change goes through.
		assertEquals(1, calls.size());
		assertEquals("refusedDueReadOnly", calls.get(0)[0]);
		assertFalse(pkg.hasOpenOperation());
		clazz.mdfSetValue("name", "C");
		assertEquals("C", clazz.mdfGetValue("name"));
	}

	@Test
	void repositoryLockWaitsForOperationsAndKeepsOtherThreadsOut() throws Exception {
		CountDownLatch locked = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// An operation is open on this thread before the lock is requested, so the holder thread
		// has to wait for it.
		pkg.operationStarted();
		Thread holder = new Thread(() -> {
			try {
				// The callable signals it holds the lock, then keeps it until release is counted
				// down.
				pkg.runRepositoryLocked(() -> {
					locked.countDown();
					release.await();
					return null;
				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		holder.start();
		try {
			// Not getting the lock within 200 ms is taken as waiting for the open operation.
			assertFalse(locked.await(200, TimeUnit.MILLISECONDS), "the lock waits for the open operation");
			pkg.operationFinished();
			assertTrue(locked.await(5, TimeUnit.SECONDS));

			// While another thread holds the lock, a plain change throws, but the same kind of
			// change inside runTransactional succeeds on this thread.
			assertThrows(RepositoryLockedException.class, () -> clazz.mdfSetValue("name", "A"));
			pkg.runTransactional((Callable<Void>) () -> {
				clazz.mdfSetValue("name", "T");
				return null;
			}, null);
			assertEquals("T", clazz.mdfGetValue("name"));
			assertFalse(pkg.currentThreadBelongsToTransactionThread());
		} finally {
			// Released in finally so join cannot hang when an assertion fails.
			release.countDown();
			holder.join();
		}
		clazz.mdfSetValue("name", "B");
		assertEquals("B", clazz.mdfGetValue("name"));
	}

	@Test
	void branchesAreNamedRenamedAndUndone() throws Exception {
		UndoStack undo = new UndoStack();
		pkg.addUndoManager(undo);
		List<MDFBranchEvent> events = new ArrayList<MDFBranchEvent>();
		pkg.addMDFBranchChangedListener(events::add);
		// Naming a branch this way raises no branch event.
		pkg.addBranchUuid2Name("b1", "main");
		assertEquals("main", pkg.getBranchName("b1"));
		assertTrue(events.isEmpty());

		assertEquals(IStatus.ERROR, pkg.renameBranch(clazz, "trunk").getSeverity(), "an object without branch");
		// Once the UUID ends in #b1, renaming the object's branch renames b1; an empty name is
		// still refused.
		clazz.mdfSetUUID("u1#b1");
		assertEquals(IStatus.ERROR, pkg.renameBranch(clazz, "").getSeverity());
		assertTrue(pkg.renameBranch(clazz, "trunk").isOK());
		assertEquals("trunk", pkg.getBranchName("b1"));
		assertEquals(1, events.size());
		assertSame(pkg, events.get(0).getSource());

		// One undo leaves b1 without any name, not back at main.
		undo.undo();
		assertNull(pkg.getBranchName("b1"));
	}

	@Test
	void contextReplacementsAreRecordedReportedAndUndone() throws Exception {
		UndoStack undo = new UndoStack();
		pkg.addUndoManager(undo);
		List<MDFContextMappingEvent> events = new ArrayList<MDFContextMappingEvent>();
		pkg.addMDFContextMappingChangedListener(events::add);

		// The duplicate add of r1 raises no event: three calls, two events.
		pkg.addContextUUIDReplacementFor("ctx", "r1");
		pkg.addContextUUIDReplacementFor("ctx", "r1");
		pkg.addContextUUIDReplacementFor("ctx", "r2");
		assertEquals(Set.of("r1", "r2"), Set.copyOf(pkg.getContextUUIDReplacements("ctx")));
		assertEquals("ctx", pkg.getContextReplacementUUID("r1"));
		assertEquals(2, events.size());
		// r1 already belongs to ctx, so another context cannot take it, and ctx keeps it.
		assertThrows(RuntimeException.class, () -> pkg.addContextUUIDReplacementFor("other", "r1"));
		assertEquals("ctx", pkg.getContextReplacementUUID("r1"), "a refused replacement changes nothing");

		// The replacement is reported as r3 added.
		pkg.replaceContextUUIDReplacementFor("ctx", "r1", "r3");
		assertEquals(Set.of("r2", "r3"), Set.copyOf(pkg.getContextUUIDReplacements("ctx")));
		assertNull(pkg.getContextReplacementUUID("r1"));
		MDFContextMappingEvent replaced = events.get(events.size() - 1);
		assertEquals("r3", replaced.getReplacementContextUUID());
		assertTrue(replaced.hasBeenAdded());

		// Two undos bring back r1 in place of r3; the third undoes only the add of r2 and reports
		// it as removed.
		undo.undo();
		undo.undo();
		assertEquals(Set.of("r1", "r2"), Set.copyOf(pkg.getContextUUIDReplacements("ctx")));
		undo.undo();
		assertEquals(Set.of("r1"), Set.copyOf(pkg.getContextUUIDReplacements("ctx")), "undo removes only its own replacement");
		assertNull(pkg.getContextReplacementUUID("r2"));
		MDFContextMappingEvent undone = events.get(events.size() - 1);
		assertEquals("r2", undone.getReplacementContextUUID());
		assertFalse(undone.hasBeenAdded());
	}

	@Test
	void changeDocumentationStateFollowsTheContext() throws Exception {
		// Enabled by default; runWithChangeDocumentationDisabled turns it off only while its
		// callable runs.
		assertTrue(pkg.isChangeDocumentaionEnabled());
		pkg.runWithChangeDocumentationDisabled(() -> {
			assertFalse(pkg.isChangeDocumentaionEnabled());
			return null;
		});
		assertTrue(pkg.isChangeDocumentaionEnabled());

		// Inside runWithEnsuredContext the DB has a context, and disabling is recorded as a run
		// state under that context's id; once the outer call returns, no context remains.
		pkg.runWithEnsuredContext(() -> {
			IdentifiedElement context = pkg.getDB().getContext();
			pkg.runWithChangeDocumentationDisabled(() -> {
				assertTrue(ContextRunStateRegistry.getRunStates(context.getId()).isInState(State.CHANGE_DOCUMENTATION_DISABLED));
				assertFalse(pkg.isChangeDocumentaionEnabled());
				return null;
			});
			assertTrue(pkg.isChangeDocumentaionEnabled());
			return null;
		});
		assertNull(pkg.getDB().getContext());
	}

	@Test
	void xmiIdsAreUniqueInThePackage() {
		MDFObject other = pkg.create(MofClass.class);
		MDFObject third = pkg.create(MofClass.class);
		// With a0 and a2 taken, the next generated id fills the gap as a1 and the following one is
		// a3; temporary ids use their own s counter starting at 0.
		clazz.mdfSetXmiId("a0");
		other.mdfSetXmiId("a2");
		assertEquals("a1", third.mdfGenXmiId());
		assertEquals("a3", pkg.generateXmiId());
		assertEquals("s0", pkg.generateTemporaryXmiId());
		assertEquals("s1", pkg.generateTemporaryXmiId());
	}
}
