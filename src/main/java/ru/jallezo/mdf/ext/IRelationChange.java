package ru.jallezo.mdf.ext;

/**
 * A relation change made while check-in states and locks were ignored.
 */
public interface IRelationChange {
}
