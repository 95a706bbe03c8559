/*
 * A java.util.HashSet subclass that has only the empty and copying constructors and adds no
 * behaviour.
 */
package vellavex.utilities.collections;

import java.util.Collection;

public class HashSet<E> extends java.util.HashSet<E> {
	private static final long serialVersionUID = 1L;

	public HashSet() {
		super();
	}

	public HashSet(Collection<? extends E> elements) {
		super(elements);
	}
}
