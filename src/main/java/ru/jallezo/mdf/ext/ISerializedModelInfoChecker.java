package ru.jallezo.mdf.ext;

/**
 * Decides whether a model read from the binary cache may be used.
 */
public interface ISerializedModelInfoChecker<T_Exception extends Exception> {

	boolean checkModelUUID(String modelUUID) throws T_Exception;

	boolean checkDynamicLoad(boolean dynamicLoadActive) throws T_Exception;
}
