package com.amazon.impala.sqlengine.parser;

/**
 * A limit checker that also says how the parser represents scalar functions whose SQL form has a
 * parameter list of its own (e.g. {@code EXTRACT(YEAR FROM d)}).
 */
public interface IExtendedPTLimitChecker extends IPTLimitChecker
{
    /**
     * The scalar functions with a parameter list of their own.
     */
    enum SpecialCaseScalarFnParamList
    {
        /** {@code EXTRACT(field FROM source)}. */
        EXTRACT
    }

    /**
     * How the parse tree represents such a parameter list.
     */
    enum ScalarFnParamListStyle
    {
        /**
         * As a plain SCALAR_FN whose PARAMETER_LIST holds the keyword as a bare identifier, then
         * the other arguments: {@code EXTRACT(YEAR FROM d)} gives {@code EXTRACT(YEAR, d)}.
         */
        Generic,

        /** Kept in the function's own form; this parser builds none and rejects the function. */
        Special
    }

    /**
     * Checks whether the engine accepts a function's parameter list in the given style.
     *
     * @param function          The function.
     * @param paramListStyle    The style.
     * @return True if the style is accepted.
     */
    boolean checkScalarFnParamListStyle(
        SpecialCaseScalarFnParamList function,
        ScalarFnParamListStyle paramListStyle);
}
