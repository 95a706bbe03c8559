/*
 * Reads XMI from an input stream into a given package extent, returning a raw collection.
 */
package javax.jmi.xmi;

import java.io.InputStream;
import java.util.Collection;

import javax.jmi.reflect.RefPackage;

public interface XmiReader {
    Collection read(InputStream stream, RefPackage extent);
}
