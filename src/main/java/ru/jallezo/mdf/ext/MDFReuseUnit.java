package ru.jallezo.mdf.ext;

/**
 * Marks the objects of classes tagged REUSE_UNIT.
 */
public interface MDFReuseUnit {
}
