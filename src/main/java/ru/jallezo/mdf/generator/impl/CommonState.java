package ru.jallezo.mdf.generator.impl;

import java.io.CharArrayWriter;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.jmi.JMIUtil;

/**
 * What a file writer shares with the helper writers that continue its file: the generator, the
 * output buffer, the loop counter and the indentation depth. The counter and the depth are
 * one-element arrays, so a change by a helper is seen by the owner. The helpers reach the
 * JMIUtil through GenMMInterfaceWriter._jmi, which the file writer has set.
 */
public class CommonState {

	private final GenMM _generator;
	private final CharArrayWriter _charArray;
	private final int[] _iterNum;
	private final int[] _indentLevel;

	public CommonState(GenMM generator, JMIUtil jmi, CharArrayWriter charArray, int[] iterNum, int[] indentLevel) {
		_generator = generator;
		_charArray = charArray;
		_iterNum = iterNum;
		_indentLevel = indentLevel;
	}

	public GenMM getGenerator() {
		return _generator;
	}

	public CharArrayWriter getCharArray() {
		return _charArray;
	}

	public int[] getIterNum() {
		return _iterNum;
	}

	public int[] getIndentLevel() {
		return _indentLevel;
	}
}
