package vellavex.mdf.modification;

/**
 * A state an artifact must be in before it may be modified.
 */
public enum ModifiableState {
	CHECKED_OUT
}
