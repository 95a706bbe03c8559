package ru.jallezo.mdf.generator.impl.object;

import java.io.IOException;

import javax.jmi.model.MofClass;

import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.impl.GenMMImplObject;

/**
 * Base of the association writers: each continues the implementation class of mClass in the
 * shared buffer.
 */
public class GenImplAsc extends GenMMImplObject
{
	public GenImplAsc(CommonState commonState, MofClass mClass) throws IOException
	{
		super(commonState, mClass);
	}
}
