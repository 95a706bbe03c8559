package ru.jallezo.mdf.ext;

/**
 * Marks the objects of classes tagged REUSE_UNIT_BOUNDARY_INTEGRATION_OWNER.
 */
public interface MDFReuseUnitBoundaryIntegrationOwner {
}
