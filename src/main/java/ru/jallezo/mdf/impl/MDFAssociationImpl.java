package ru.jallezo.mdf.impl;

import java.util.ArrayList;
import java.util.List;

import javax.jmi.reflect.RefAssociation;

/**
 * Base of the generated associations. The generated ref and unref methods of the ends report each
 * link here; a link is held once, as the pair of its two ends.
 */
public abstract class MDFAssociationImpl implements RefAssociation {

    protected final List<Object[]> _links = new ArrayList<Object[]>();

    public void internalAddLink(Object end, Object otherEnd) {
        _links.add(new Object[]{end, otherEnd});
    }

    /**
     * The link may have been reported from either end, so both orders match.
     */
    public void internalRemoveLink(Object end, Object otherEnd) {
        for (int i = 0; i < _links.size(); i++) {
            Object[] link = _links.get(i);
            if ((link[0] == end && link[1] == otherEnd) || (link[0] == otherEnd && link[1] == end)) {
                _links.remove(i);
                return;
            }
        }
    }
}
