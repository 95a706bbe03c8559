package ru.jallezo.mdf.ext.xmi;

import javax.jmi.xmi.XmiReader;

/**
 * Reads an XMI document into a package.
 */
public abstract class XMIReader implements XmiReader {
}
