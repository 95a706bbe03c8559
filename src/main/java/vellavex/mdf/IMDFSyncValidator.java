package vellavex.mdf;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * OSGi service deciding how artifacts of some classes are synchronized between containers.
 */
public interface IMDFSyncValidator {

    /**
     * @return the interface classes this validator is asked for
     */
    Collection<Class<?>> getClassesForSyncValidator();

    boolean syncArtifact(MDFObject target, MDFObjectImpl.CloneEnvironment environment);

    boolean needContextCopy(MDFObject destinationObject);

    boolean isRelationHandledLikeTypeOf(MDFObject relationElement, String relationToTarget, MDFObject targetObject);
}
