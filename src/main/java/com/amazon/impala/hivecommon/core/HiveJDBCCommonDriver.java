package com.amazon.impala.hivecommon.core;

import com.amazon.impala.dsi.core.impl.DSILogger;
import com.amazon.impala.dsi.core.utilities.Variant;
import com.amazon.impala.hivecommon.HiveJDBCSettings;
import com.amazon.impala.hivecommon.api.HiveServer2BaseBuffer;
import com.amazon.impala.hivecommon.api.IHiveClientFactory;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.hivecommon.model.TypeCoercionMap;
import com.amazon.impala.hivecommon.querytranslation.IQueryGenerator;
import com.amazon.impala.hivecommon.querytranslation.IQueryTranslator;
import com.amazon.impala.jdbc.core.DSDriver;
import com.amazon.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.amazon.impala.sqlengine.SQLEngineGenericContext;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.exceptions.ErrorException;
import com.amazon.impala.support.exceptions.ExceptionBuilder;
import com.amazon.impala.support.exceptions.ExceptionUtilities;

import java.text.MessageFormat;
import java.util.List;

/**
 * Shared code among Common JDBC Drivers for Apache Hadoop.
 */
public abstract class HiveJDBCCommonDriver extends DSDriver {
  /** Name of the driver. */
  public static final String DRIVER_NAME = "ImpalaJDBC";
  
  public static final int DRIVER_MAJOR_VERSION = 2;
  public static final int DRIVER_MINOR_VERSION = 6;
  public static final int DRIVER_HOT_FIX_VERSION = 39;
  public static final int DRIVER_BUILD_NUMBER = Integer.parseInt("1073");

  /** The name of the resource for the following messages. */
  public static final String RESOURCE_NAME = "messages";

  public static ExceptionBuilder s_HiveMessages = new ExceptionBuilder(101);

  /** This stores the coercion mapping for the driver to the internal datatype buffering. */
  public static TypeCoercionMap[] s_typeCoercionMapping;

  private DSILogger m_log;
  private String m_componentName;
  private String m_catalogName;

  /**
   * C'tor.
   * @param name the name of the driver component
   * @param catalogname catalog name to be used
   * @param env the name passed to the driver logger
   * @throws ErrorException if the default driver properties cannot be set
   */
  protected HiveJDBCCommonDriver(
    String name,
    String catalogname,
    String env)
      throws ErrorException
  {
    super(name);
    m_componentName = name;
    m_catalogName = catalogname;
    m_log = new DSILogger(env);

    setDefaultProperties();

    StringBuilder resourcePath = new StringBuilder(
      ExceptionUtilities.getPackageName(getHiveCommonDriverClass()));
    resourcePath.append(".").append(HiveJDBCCommonDriver.RESOURCE_NAME);
    m_msgSrc.registerMessages(resourcePath.toString(), 101,
      m_componentName);
    m_msgSrc.setVendorName("Amazon");
    SQLEngineGenericContext.setDefaultMsgSource(m_msgSrc);    

    // Set the default type coercion definition
    setCustomTypeCoercion();
  }

  public HiveServer2BaseBuffer createArrowBuffer(ILogger logger, List<TColumnDesc> columns,
      boolean hasRowCount, HiveJDBCSettings settings)
      throws ErrorException {
    throw s_HiveMessages.createGeneralException(HiveJDBCMessageKey.ARROW_NOT_SUPPORTED.name());
  }

  public String getCatalogName() {
    return m_catalogName;
  }

  public String getComponentName() {
    return m_componentName;
  }

  @Override
  public DSILogger getDriverLog() {
    return m_log;
  }

  /**
   * Gets a {@link IQueryGenerator}.
   * @return the iquerygenerator for a specified driver
   */
  public abstract IQueryGenerator getQueryGenerator();

  /**
   * Gets a {@link IQueryTranslator}.
   * @return iquerytransalator for the specified driver
   */
  public abstract IQueryTranslator getQueryTranslator();

  /**
   * Gets a {@link IHiveClientFactory}.
   * @return client factory for a specified driver
   */
  public abstract IHiveClientFactory getClientFactory();

  /**
   * Subclasses can override this method to define a custom type coercion mapping.
   */
  public void setCustomTypeCoercion() {
    s_typeCoercionMapping = null;
  }

  public boolean supportsArrowSerialization() {
    return false;
  }

  public void unload() {
    m_log = null;
  }

  /**
   * Returns the superclass of this driver's class; its package locates the messages resource.
   * 
   * @return the superclass of this driver's class
   */
  protected Class<?> getHiveCommonDriverClass() {
    return this.getClass().getSuperclass();
  }

  private void setDefaultProperties() throws ErrorException {
    try {
      // Driver Properties: driver name
      setProperty(3, new Variant(0, DRIVER_NAME));

      String s = MessageFormat.format("{0,number,00}.{1,number,00}.{2,number,00}.{3,number,0000}", 
          DRIVER_MAJOR_VERSION, DRIVER_MINOR_VERSION, DRIVER_HOT_FIX_VERSION, DRIVER_BUILD_NUMBER);
      // Driver version
      setProperty(5, new Variant(0, s));

      setProperty(10, new Variant(6, 1));

      // JDBC Properties
      setProperty(1000, new Variant(5, (short)1));
    } catch (Throwable err) {
      throw s_HiveMessages.createGeneralException(
        HiveJDBCMessageKey.DRIVER_DEFAULT_PROP_ERR.name());
    }
  }
}
