/*
 * Receives one value at a time, given as an object, a default marker, or a character or byte
 * stream.
 */
package com.amazon.impala.dsi.dataengine.interfaces.future;

import com.amazon.impala.dsi.exceptions.ConversionFailed;
import com.amazon.impala.dsi.exceptions.IncorrectTypeException;
import com.amazon.impala.support.exceptions.ErrorException;

import java.io.InputStream;
import java.io.Reader;

/**
 * Data sink interface for consuming output.
 */
public interface ISqlDataSink {
	public void set(Object in) throws IncorrectTypeException, ErrorException, ConversionFailed;

	/**
	 * Declares no type or conversion failures, unlike the other setters, since no value is
	 * supplied.
	 */
	public void setDefault() throws ErrorException;

	public void setReader(Reader input) throws IncorrectTypeException, ConversionFailed, ErrorException;

	public void setInputStream(InputStream input) throws IncorrectTypeException, ConversionFailed, ErrorException;
}
