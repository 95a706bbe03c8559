package ru.jallezo.mdf.ext;

/**
 * Value of a metamodel structure type.
 */
public interface MDFStruct {
}
