package ru.jallezo.mdf.ext;

/**
 * Hands out xmi ids; a repository can take its ids from such a master.
 */
public interface IXMIIDGenerator {

	String generateXmiId();
}
