package javax.jmi.model;

import javax.jmi.reflect.RefEnum;

/**
 * The role an attribute plays for the runtime (element, configuration, version, uuid, xmi id).
 */
public interface AttributeKind extends RefEnum {
}
