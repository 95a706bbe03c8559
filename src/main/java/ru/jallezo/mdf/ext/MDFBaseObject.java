package ru.jallezo.mdf.ext;

import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefPackage;

/**
 * Base of every MDF element: model objects, class proxies and packages.
 */
public interface MDFBaseObject extends RefBaseObject {

	RefPackage refImmediatePackage();

	RefPackage refOutermostPackage();
}
