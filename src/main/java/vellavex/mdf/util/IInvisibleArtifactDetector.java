package vellavex.mdf.util;

import javax.jmi.reflect.RefObject;

/**
 * OSGi service telling whether an artifact is hidden from the user.
 */
public interface IInvisibleArtifactDetector {

    boolean isInvisibleArtifact(RefObject artifact);
}
