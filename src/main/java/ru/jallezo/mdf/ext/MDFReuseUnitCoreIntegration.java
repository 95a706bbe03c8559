package ru.jallezo.mdf.ext;

/**
 * Marks the objects of classes tagged REUSE_UNIT_CORE_INTEGRATION.
 */
public interface MDFReuseUnitCoreIntegration {
}
