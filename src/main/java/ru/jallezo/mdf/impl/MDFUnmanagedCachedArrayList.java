package ru.jallezo.mdf.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * The unmanaged list of MDFListImpl above SWITCH_THRESHOLD elements. It keeps a count per element,
 * so contains does not walk the whole list.
 */
public class MDFUnmanagedCachedArrayList extends MDFUnmanagedArrayList<Object> {

    private static final long serialVersionUID = -4360255185460866466L;

    private final Map<Object, Integer> _counts = new HashMap<Object, Integer>();

    public MDFUnmanagedCachedArrayList(IModificationCountProvidable<Object> list) {
        super(list);
        for (Object o : list) {
            count(o, 1);
        }
    }

    /**
     * Returns a plain list with the same elements, used when the list shrinks below the threshold.
     */
    public IModificationCountProvidable<Object> destroy() {
        _counts.clear();
        return new MDFUnmanagedArrayList<Object>(this);
    }

    private void count(Object o, int delta) {
        _counts.merge(o, delta, (a, b) -> a + b == 0 ? null : a + b);
    }

    @Override
    public boolean contains(Object o) {
        return _counts.containsKey(o);
    }

    @Override
    public boolean add(Object o) {
        count(o, 1);
        return super.add(o);
    }

    @Override
    public void add(int index, Object o) {
        super.add(index, o);
        count(o, 1);
    }

    @Override
    public Object set(int index, Object o) {
        Object old = super.set(index, o);
        count(old, -1);
        count(o, 1);
        return old;
    }

    @Override
    public Object remove(int index) {
        Object old = super.remove(index);
        count(old, -1);
        return old;
    }

    @Override
    public boolean remove(Object o) {
        if (!super.remove(o)) {
            return false;
        }
        count(o, -1);
        return true;
    }
}
