/*
 * Checks that each collection filter removes exactly its own objects from a list of six items,
 * each set up to trip one filter, and that RefObjectCollectionFilter returns elements page by
 * page.
 */
package vellavex.mdf.util.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jmi.reflect.RefObject;

import org.junit.jupiter.api.Test;

import almeRel.CheckoutStatusObject;
import ru.jallezo.mdf.impl.DefaultMDFModelAccess;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import test.mm.impl.tracker.TrackerPackageImpl;

class FiltersTest {

	@Test
	void eachFilterRemovesExactlyItsObjectsAndPages() {
		TrackerPackageImpl repository = new TrackerPackageImpl(null);
		MDFObjectImpl[] o = new MDFObjectImpl[6];
		for (int i = 0; i < o.length; i++) {
			o[i] = (MDFObjectImpl) repository.getItem().createItem();
			o[i].mdfGenXmiId();
		}
		// o[0] plain, o[1] not readable, o[2] locked by another user, o[3] locked by this user,
		// o[4] shared locked, o[5] an older revision
		final String mine = o[3].getXMIID();
		// The database stub reports only o[3]'s XMI id as locked by the current user, so of the
		// two locked items only o[2] counts as locked by another user.
		repository.setDatabase(new DefaultMDFModelAccess<Object, Object>() {
			@Override
			public boolean isLockedByCurrentUser(String xmiId) {
				return mine.equals(xmiId);
			}
		});
		o[2].setFlag(CheckoutStatusObject.LOCKED, true);
		o[3].setFlag(CheckoutStatusObject.LOCKED, true);
		o[4].setFlag(CheckoutStatusObject.SHARED_LOCKED, true);
		o[5].setFlag(CheckoutStatusObject.NEWEST_REVISION, false);
		// With rights management on, o[1] is marked initialized and its read access is cached as
		// false, so the not-readable filter drops it while the try block enables authority
		// management.
		repository.setRightsManagementInitiallyEnabled(true);
		repository.setRightsManagementInitialized(o[1], true);
		repository.setReadAccessCached(o[1], false);

		try (MDFAutoCloseable rights = repository.execWithAuthorityManagementEnabled()) {
			// The input repeats o[0]; after every filter only o[0] and o[3] remain, in their
			// first-occurrence order.
			List<RefObject> result = RefObjectCollectionFilter.filter(Arrays.asList(o[0], o[1], o[0], o[2], o[3], o[4], o[5]),
					new DuplicateFilter(), new NotReadableFilter(), new LockedByOtherUserFilter(), new SharedLockedFilter(),
					new NotNewestRevisionFilter());
			assertEquals(Arrays.asList(o[0], o[3]), result);
		}

		List<IFilterExtension> duplicates = new ArrayList<IFilterExtension>(Arrays.asList(new DuplicateFilter()));
		// The six entries hold four distinct items, so getFilteredElements(2) gives o[0] and o[1],
		// a count of 3 adds o[2], and without a count all four come back.
		RefObjectCollectionFilter pages = new RefObjectCollectionFilter(duplicates, Arrays.<RefObject>asList(o[0], o[0], o[1], o[1], o[2], o[3]));
		assertEquals(Arrays.asList(o[0], o[1]), new ArrayList<RefObject>(pages.getFilteredElements(2)));
		assertEquals(Arrays.asList(o[0], o[1], o[2]), new ArrayList<RefObject>(pages.getFilteredElements(3)));
		assertEquals(Arrays.asList(o[0], o[1], o[2], o[3]), pages.getFilteredElements());
	}
}
