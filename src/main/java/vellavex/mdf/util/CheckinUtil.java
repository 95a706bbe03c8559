package vellavex.mdf.util;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Collects the objects a check-in has to include.
 */
public final class CheckinUtil {

	/**
	 * Returns the given objects and, with withContents, everything they contain directly or
	 * indirectly. Only the containment hierarchy is followed; withComposites and withReuses are
	 * not followed by this collection.
	 */
	public static Collection<MDFObject> collectNeedObjectsForCheckinJustHierarchy(Collection<MDFObject> objects, boolean withContents,
			boolean withComposites, boolean withReuses) {
		Set<MDFObject> result = new LinkedHashSet<MDFObject>();
		Deque<MDFObject> toVisit = new ArrayDeque<MDFObject>(objects);
		while (!toVisit.isEmpty()) {
			MDFObject object = toVisit.pop();
			if (result.add(object) && withContents) {
				toVisit.addAll(object.mdfGetElementContents());
			}
		}
		return result;
	}
}
