package ru.jallezo.mdf.ext.event;

import almeRel.CheckoutStatusObject;

/**
 * Hears about changed status flags of model objects.
 */
public interface IFlagChangeListener {

	void notifyFlagSet(CheckoutStatusObject object, int flag, boolean isNowSet, boolean wasSetBefore);
}
