package com.elredor.generalStore.model.transfer;

/**
 * Constraints applied to a model transfer.
 */
public interface IGModelTransferConstrains {
}
