package com.elredor.generalStore.model.transfer;

/**
 * Actions run after a copy or move transfer.
 */
public interface IGCopyMovePostActions {
}
