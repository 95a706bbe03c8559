package ru.jallezo.mdf.impl;

import org.eclipse.core.runtime.NullProgressMonitor;

import com.elredor.generalStore.utilities.GProgressMonitor;

/**
 * The Eclipse NullProgressMonitor as a GProgressMonitor.
 */
public class NullProgressMonitor2 extends NullProgressMonitor implements GProgressMonitor {
}
