package com.amazon.impala.sqlengine.aeprocessor.aetree.value;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

/**
 * The root node in a boolean tree.
 *
 */
public class AEBooleanValueExpr extends AEValueExpr {
	/** The metadata for this node */
	ColumnMetadata m_metaData;

	/** The operand to this node. */
	AEBooleanExpr m_operand;

	/** The parent of this node. */
	IAENode m_parent = null;

	/**
	 * Create a new AEBooleanValueExpr node.
	 *
	 * @param operand
	 *            The operand to the node.
	 * @throws ErrorException
	 */
	public AEBooleanValueExpr(AEBooleanExpr operand) throws ErrorException {
		m_operand = operand;
		m_operand.setParent(this);

		m_metaData = new ColumnMetadata(TypeMetadata.createTypeMetadata(Types.BOOLEAN));
	}

	/**
	 * Copy Constructor
	 *
	 * @param node
	 *            the node to copy. This will create a copy of the boolean
	 *            expression m_operand.
	 */
	public AEBooleanValueExpr(AEBooleanValueExpr node) {
		m_operand = node.getOperand().copy();
		m_operand.setParent(this);
		m_metaData = ColumnMetadata.copyOf(node.getColumn());
	}

	@Override
	public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException {
		return visitor.visit(this);
	}

	@Override
	public boolean isEquivalent(IAENode other) {
		if (this == other)
			return true;
		if (!(other instanceof AEBooleanValueExpr)) {
			return false;
		}
		AEBooleanValueExpr otherExpr = (AEBooleanValueExpr) other;

		// AEBooleanValueExpr has only one child.
		return this.getOperand().isEquivalent(otherExpr.getOperand());
	}

	@Override
	public AEBooleanValueExpr copy() {
		return new AEBooleanValueExpr(this);
	}

	/**
	 * Getter for m_operand
	 *
	 * @return m_operand
	 */
	public AEBooleanExpr getOperand() {
		return m_operand;
	}

	@Override
	public IColumn getColumn() {
		return m_metaData;
	}

	@Override
	public void updateColumn() throws ErrorException {
		// TODO: we should implement a default column metadata
	}

	/**
	 * Returns an iterator over this node's children.
	 *
	 * @return an iterator over children
	 */
	@Override
	public Iterator<IAENode> getChildItr() {
		return asList().iterator();
	}

	/**
	 * Get the log string for this node.
	 *
	 * @return the log string corresponding to this node.
	 */
	@Override
	public String getLogString() {
		return this.getClass().getSimpleName();
	}

	@Override
	public String toString() {
		return this.getLogString();
	}

	// The number of children is always one.
	private static final int NUM_CHILDREN = 1;

	/**
	 * Returns the number of children of this node.
	 *
	 * @return number of children
	 */
	@Override
	public int getNumChildren() {
		return NUM_CHILDREN;
	}

	@Override
	public IAENode getParent() {
		return m_parent;
	}

	@Override
	public void setParent(IAENode parent) {
		m_parent = parent;
	}

	/**
	 * Return an immutable List view of this expression's children. Modifying
	 * the underlying expression's children will modify the List representation.
	 */
	private List<IAENode> asList() {
		return new AbstractList<IAENode>() {
			@Override
			public IAENode get(int index) {
				switch (index) {
				case 0:
					return m_operand;
				default:
					throw new IndexOutOfBoundsException("Index: " + index);
				}
			}

			@Override
			public int size() {
				return NUM_CHILDREN;
			}
		};
	}
}
