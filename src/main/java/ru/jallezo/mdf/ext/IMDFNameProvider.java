package ru.jallezo.mdf.ext;

import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;

/**
 * OSGi service that gives names to elements that have no name of their own.
 */
public interface IMDFNameProvider {

	String SERVICE_NAME = IMDFNameProvider.class.getName();

	boolean canDetermineNameFor(IM2MModelElement element);
}
