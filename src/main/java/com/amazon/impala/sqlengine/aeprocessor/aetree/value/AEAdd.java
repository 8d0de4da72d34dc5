package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.dsi.dataengine.utilities.TypeUtilities;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.metadatautil.AECoercionColumnInfo;
import com.amazon.impala.sqlengine.dsiext.dataengine.ICoercionHandler;
import com.amazon.impala.support.exceptions.ErrorException;

/**
 * A node to represent binary addition functions.
 *
 *
 */
public class AEAdd extends AEBinaryValueExpr {

	/**
	 * Construct an AEAdd node from a list of expected column types.
	 *
	 * @param coercionHandler
	 *            The coercion handler that will compute the metadata.
	 * @param left
	 *            The left operand.
	 * @param right
	 *            The right operand.
	 * @throws ErrorException
	 */
	public AEAdd(ICoercionHandler coercionHandler, AEValueExpr left, AEValueExpr right) throws ErrorException {
		super(left, right, coercionHandler);
		initializeMetadata();
	}

	/**
	 * Construct a copy of an AEAdd node.
	 *
	 * @param other
	 *            The AEAdd node to copy.
	 */
	protected AEAdd(AEAdd other) {
		super(other.getLeftOperand().copy(), other.getRightOperand().copy(), other.m_coercionHandler);
		m_colMetadata = createColumnMetadata(other.getColumn());
	}

	@Override
	public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException {
		return visitor.visit(this);
	}

	@Override
	public boolean isEquivalent(IAENode other) {
		if (this == other) {
			return true;
		}

		if (!(other instanceof AEAdd)) {
			return false;
		}

		AEAdd otherAdd = (AEAdd) other;

		// if the add is associative check if operands are swapped
		if (isAssociative()) {
			return (this.getLeftOperand().isEquivalent(otherAdd.getLeftOperand())
					&& this.getRightOperand().isEquivalent(otherAdd.getRightOperand()))
					|| (this.getLeftOperand().isEquivalent(otherAdd.getRightOperand())
							&& this.getRightOperand().isEquivalent(otherAdd.getLeftOperand()));
		} else {
			return this.getLeftOperand().isEquivalent(otherAdd.getLeftOperand())
					&& this.getRightOperand().isEquivalent(otherAdd.getRightOperand());
		}
	}

	@Override
	public AEAdd copy() {
		return new AEAdd(this);
	}

	public boolean isAssociative() {
		// "+" with number types are associative but not when used with datetime
		// and interval types
		return TypeUtilities.isNumberType(m_colMetadata.getTypeMetadata().getType());
	}

	@Override
	protected void initializeMetadata() throws ErrorException {
		m_colMetadata = m_coercionHandler.coercePlusColumns(new AECoercionColumnInfo(getLeftOperand()),
				new AECoercionColumnInfo(getRightOperand()));
	}
}
