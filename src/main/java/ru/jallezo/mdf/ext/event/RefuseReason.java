package ru.jallezo.mdf.ext.event;

/**
 * Why a feature change was refused.
 */
public enum RefuseReason {
}
