package com.elredor.generalStore.model;

import vellavex.mdf.IMDFModelAccess;

/**
 * Implementations decide which model access code running for a context uses.
 */
public interface IModelContext {
	/**
	 * @return the model access which should be used for the context.
	 */
	IMDFModelAccess getDB();
}
