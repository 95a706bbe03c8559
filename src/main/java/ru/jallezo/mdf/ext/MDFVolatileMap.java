package ru.jallezo.mdf.ext;

/**
 * Values of one volatile attribute, kept per object outside the model.
 */
public interface MDFVolatileMap {

	Object get(Object object);
}
