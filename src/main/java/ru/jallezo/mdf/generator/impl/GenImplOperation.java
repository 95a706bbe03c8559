package ru.jallezo.mdf.generator.impl;

import java.util.Collection;

import javax.jmi.model.Operation;

import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.GenTemplateOperation;

/**
 * Writes the methods of the public instance-level operations of a class into its implementation,
 * with the headers the interface declares. The model gives no body, so each throws until a
 * behavior hook overrides it.
 */
public class GenImplOperation extends GenMMInterfaceWriter
{
	private final Collection<Operation> _operations;

	public GenImplOperation(CommonState commonState, Collection<Operation> operations)
	{
		super(commonState);
		_operations = operations;
	}

	public void generate()
	{
		for (Operation operation : _operations)
		{
			line("public " + GenTemplateOperation.signature(_jmi, operation));
			block();
		}
	}
}
