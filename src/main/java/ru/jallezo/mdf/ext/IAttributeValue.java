package ru.jallezo.mdf.ext;

/**
 * An attribute change made while check-in states and locks were ignored.
 */
public interface IAttributeValue {
}
