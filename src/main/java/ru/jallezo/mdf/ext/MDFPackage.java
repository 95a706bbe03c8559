/*
 * Reflective package that also reaches its repository through mdfGetOutermostPackage.
 */
package ru.jallezo.mdf.ext;

import javax.jmi.reflect.RefPackage;

public interface MDFPackage extends RefPackage, MDFBaseObject {

	MDFOutermostPackage mdfGetOutermostPackage();
}
