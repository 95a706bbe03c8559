package ru.jallezo.mdf.generator.impl;

import javax.jmi.model.MofClass;

import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;

/**
 * The file part of the implementation of a MofFile class. Such a class extends MDFFileImpl2, which
 * serves MDFFile and MDFFile2 through mdfGetValue and mdfSetValue of the file attributes the class
 * declares in the model (fileID, origFileName, fileSize, checkSum, origDate, changeDate); the
 * attribute writers emit those, so no member is added here.
 */
public class GenMdfFileAPI extends GenMMInterfaceWriter
{
	public GenMdfFileAPI(CommonState commonState, MofClass mClass)
	{
		super(commonState);
	}

	public void generate()
	{
	}
}
