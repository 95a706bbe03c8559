package ru.jallezo.mdf.ext;

/**
 * A state entered by one of the repository's execWith... methods; close leaves it again.
 */
public interface IStateEntry {

	void close();
}
