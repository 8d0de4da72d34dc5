/*
 * Extends the scalar function node with an optional format string that some casts use. Copies
 * carry the format along. Equivalence requires both the inherited comparison and equal formats.
 * The log string adds the format in double quotes, with any embedded quotes doubled.
 */
package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.sqlengine.aeprocessor.aebuilder.value.AEScalarFnMetadataFactory;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.ScalarFunctionID;
import com.amazon.impala.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.List;

/**
 * A modification to scalar fn that holds format which is used in some of the
 * cast fn.
 *
 */
public class AECastFn extends AEScalarFn {

	/**
	 * May be null; a null or empty format leaves the log string as the bare class name.
	 */
	private String m_format;

	public AECastFn(String name, ScalarFunctionID id, IColumn column,

			AEValueExprList valueExprs, List<IColumn> expectIColumns, AEScalarFnMetadataFactory metaDataFactory,

			SqlDataEngineContext context, String format) {

		super(name, id, column, valueExprs, expectIColumns, metaDataFactory, context);
		m_format = format;

	}

	public AECastFn(AECastFn scalarFn) {
		super(scalarFn);
		m_format = scalarFn.m_format;
	}


	@Override
	public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException {
		return visitor.visit(this);
	}

	@Override

	public AECastFn copy() {

		return new AECastFn(this);

	}

	public String getFormat() {
		return m_format;
	}

	public void setFormat(String m_format) {
		this.m_format = m_format;
	}

	@Override
	public boolean isEquivalent(IAENode node) {

		if (this == node) {

			return true;

		}

		if (!(node instanceof AECastFn)) {

			return false;

		}

		AECastFn castFnExpr = (AECastFn) node;

		if (!super.isEquivalent(castFnExpr)) {

			return false;

		}

		// A null format matches only another null format, so equals is never called on null.
		if (m_format == null) {

			return castFnExpr.m_format == null;

		} else {

			return m_format.equals(castFnExpr.m_format);

		}

	}

	@Override

	public String getLogString() {

		String string = this.getClass().getSimpleName();

		if (m_format != null && !m_format.isEmpty()) {

			string += ": FORMAT: ";

			final char DOUBLE_QUOTE_CHAR = '"';

			// Doubling embedded quotes keeps the quoted value unambiguous: the format a"b logs as
			// AECastFn: FORMAT: "a""b".
			String escapedFormat = m_format.replaceAll("\"", "\"\"");

			string += DOUBLE_QUOTE_CHAR;

			string += escapedFormat;

			string += DOUBLE_QUOTE_CHAR;

		}

		return string;

	}

}
