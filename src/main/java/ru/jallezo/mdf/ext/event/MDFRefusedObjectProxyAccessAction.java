package ru.jallezo.mdf.ext.event;

import vellavex.mdf.AbstractMDFObjectProxy;

/**
 * Access to an object known only by its proxy was refused.
 */
public class MDFRefusedObjectProxyAccessAction extends MDFRefusedActionEvent {

	public MDFRefusedObjectProxyAccessAction(AbstractMDFObjectProxy source) {
		super(source);
	}
}
