package javax.jmi.model;

import java.util.Collection;

public interface MofPackage extends GeneralizableElement {
    /**
     * The imports that import this package.
     */
    Collection getImporter();
}
