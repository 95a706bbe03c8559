package ru.jallezo.mdf.impl;

import java.util.List;

/**
 * A list that tells how often it was structurally changed, so views on it can detect changes.
 */
public interface IModificationCountProvidable<T> extends List<T> {

    int getModCount();
}
