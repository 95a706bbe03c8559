package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * One filter of an {@link AbstractRefObjectFilter}.
 */
public interface IFilterExtension {

    /**
     * @return the element, a replacement, or <code>null</code> to filter the element out
     */
    RefObject filter(RefObject element, Set<RefObject> filterContext);
}
