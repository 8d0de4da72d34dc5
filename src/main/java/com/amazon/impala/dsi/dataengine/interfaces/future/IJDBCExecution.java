package com.amazon.impala.dsi.dataengine.interfaces.future;

import com.amazon.impala.dsi.dataengine.utilities.SqlTypeWrapper;
import com.amazon.impala.support.exceptions.ErrorException;

import java.sql.SQLException;

public interface IJDBCExecution extends IExecution {

	static public enum RegistrationResult {
		REGISTRATION_SUCEEDED, REGISTERED_TYPE_NOT_SUPPORTED, CONVERSION_TO_REGISTERED_TYPE_NOT_SUPPORTED
	}

	/**
	 * This method causes the expected type of the specified parameter to be
	 * registered with the JDBC driver.
	 * <p>
	 * @param parameterIndex
	 *            Index within the IExecution of the parameter whose metadata needs
	 *            to be registered.
	 * @param registrationTarget
	 *            The expected type of the specified parameter
	 * @return The result of the attempted registration.
	 */
	public RegistrationResult registerOutParameter(int parameterIndex,
			OutputParameterRegistration registrationTarget) throws SQLException, ErrorException;

	public static final class OutputParameterRegistration {
		/**
		 * The expected type of the registered output parameter.
		 */
		private final Object m_type;

		/**
		 * The expected SQL type name of the registered output parameter.
		 */
		private final String m_typeName;

		/**
		 * The optional scale to use when converting the output parameter to the
		 * expected type.
		 */
		private final Integer m_scale;

		public OutputParameterRegistration(int type) {
			m_type = type;
			m_typeName = null;
			m_scale = null;
		}

		public OutputParameterRegistration(int type, int scale) {
			m_type = type;
			m_typeName = null;
			m_scale = scale;
		}

		public OutputParameterRegistration(int type, String typeName) {
			m_type = type;
			m_typeName = typeName;
			m_scale = null;
		}

		public OutputParameterRegistration(Object type) {
			checkType(type);
			m_type = type;
			m_typeName = null;
			m_scale = null;
		}

		public OutputParameterRegistration(Object type, int scale) {
			checkType(type);
			m_type = type;
			m_typeName = null;
			m_scale = scale;
		}

		public OutputParameterRegistration(Object type, String typeName) {
			checkType(type);
			m_type = type;
			m_typeName = typeName;
			m_scale = null;
		}

		private void checkType(Object sqlType) {
			if (!SqlTypeWrapper.isSQLType(sqlType)) {
				throw new RuntimeException(String.format(
						"'sqlType' parameter must implement java.sql.SQLType, was of type \"%s\" that did not!",
						sqlType.getClass().getCanonicalName()));
			}
		}

		public Object getSqlType() {
			return m_type;
		}

		public String getTypeName() {
			return m_typeName;
		}

		public Integer getScale() {
			return m_scale;
		}
	}

}
