package ru.jallezo.mdf.impl;

import javax.jmi.reflect.RefStruct;

import ru.jallezo.mdf.ext.MDFStruct;

/**
 * Base of the generated structure type values.
 */
public abstract class MDFStructImpl implements MDFStruct, RefStruct {
}
