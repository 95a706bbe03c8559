package com.elredor.generalStore.model.authority;

/**
 * Result of the data base authority check at login.
 */
public interface DBAuthorityCheckResult {
}
