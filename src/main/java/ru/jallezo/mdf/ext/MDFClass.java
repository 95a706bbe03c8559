package ru.jallezo.mdf.ext;

import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Class proxy of a metamodel class.
 */
public interface MDFClass extends RefClass {

	MDFRelationInfo mdfGetRelationInfo(String roleName);
}
