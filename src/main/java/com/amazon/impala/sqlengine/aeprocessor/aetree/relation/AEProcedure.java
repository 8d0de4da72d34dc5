package com.amazon.impala.sqlengine.aeprocessor.aetree.relation;

import com.amazon.impala.dsi.dataengine.interfaces.IColumn;
import com.amazon.impala.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENode;
import com.amazon.impala.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.amazon.impala.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.amazon.impala.sqlengine.dsiext.dataengine.ProcedureParameterMetadata;
import com.amazon.impala.sqlengine.dsiext.dataengine.StoredProcedure;
import com.amazon.impala.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.amazon.impala.support.exceptions.ErrorException;

import java.util.Iterator;
import java.util.List;

/**
 * A call of a stored procedure with its arguments; its columns are those of the procedure's
 * current result.
 */
public class AEProcedure extends AERelationalExpr
{
    private final StoredProcedure m_procedure;

    private final AEValueExprList m_arguments;

    /**
     * Constructor.
     *
     * @param procedure The procedure that the data engine opened.
     * @param arguments The arguments.
     */
    public AEProcedure(StoredProcedure procedure, AEValueExprList arguments)
    {
        m_procedure = procedure;
        m_arguments = arguments;
        m_arguments.setParent(this);
    }

    private AEProcedure(AEProcedure source)
    {
        super(source);
        m_procedure = source.m_procedure;
        m_arguments = source.m_arguments.copy();
        m_arguments.setParent(this);
    }

    /**
     * Gives each parameter argument the type of the procedure parameter it stands for.
     *
     * @throws ErrorException If the procedure's parameters can't be read.
     */
    public void initializeExpectedArgMetadata() throws ErrorException
    {
        List<ProcedureParameterMetadata> parameters = m_procedure.getParameters();
        for (int i = 0; i < m_arguments.getNumChildren() && i < parameters.size(); i++)
        {
            AEParameter.inferFrom(m_arguments.getChild(i),
                new ColumnMetadata(parameters.get(i).getTypeMetadata()));
        }
    }

    /**
     * Checks that the call passes one argument per parameter of the procedure.
     *
     * @throws ErrorException If the number of arguments is wrong.
     */
    public void validate() throws ErrorException
    {
        if (m_arguments.getNumChildren() != m_procedure.getParameters().size())
        {
            throw SQLEngineExceptionFactory.invalidArgumentCountException(
                m_procedure.getProcedureName(), m_arguments.getNumChildren());
        }
    }

    @Override
    public int getColumnCount()
    {
        return m_procedure.getCurrentResultMetadata().size();
    }

    @Override
    public IColumn getColumn(int index)
    {
        return m_procedure.getCurrentResultMetadata().get(index);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEProcedure copy()
    {
        return new AEProcedure(this);
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        return children(m_arguments);
    }
}
