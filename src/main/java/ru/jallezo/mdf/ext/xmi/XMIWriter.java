package ru.jallezo.mdf.ext.xmi;

import java.io.OutputStream;
import java.util.Collection;

import javax.jmi.reflect.RefPackage;

/**
 * Writes a model as an XMI document.
 */
public abstract class XMIWriter {

	public abstract void write(OutputStream output, RefPackage rep);

	public abstract void write(OutputStream output, Collection rootObjects);
}
