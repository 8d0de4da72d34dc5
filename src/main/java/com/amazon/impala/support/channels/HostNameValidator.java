package com.amazon.impala.support.channels;

import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

public final class HostNameValidator implements IHostNameValidator
{
    @Override
    public void enableHostnameValidation(SSLEngine engine, ILogger logger) throws ErrorException
    {
        try
        {
            // Ensure that the certificate is intended for this host.
            SSLParameters sslParams = new SSLParameters();
            // Depending on the jvm version, this might not be implemented. So
            // we need to use reflection here.
            Method method = sslParams.getClass().getMethod("setEndpointIdentificationAlgorithm", String.class);
            method.invoke(sslParams, "HTTPS");
            engine.setSSLParameters(sslParams);
        }
        catch (NoSuchMethodException nsme)
        {
            LogUtilities.logError(nsme, logger);
            // The JVM is not capable of validating the SSL cert.
            throw AbstractSocketChannel.EXCEPTION_BUILDER.createGeneralException(
                SocketChannelMessageKey.TLS_HOSTNAME_VALIDATION_ERR_JVM_NOT_CAPABLE.name(),
                nsme.getMessage(), nsme);
        }
        catch (IllegalArgumentException iae)
        {
            LogUtilities.logError(iae, logger);
            // The JVM is not capable of validating the SSL cert.
            throw AbstractSocketChannel.EXCEPTION_BUILDER.createGeneralException(
                SocketChannelMessageKey.TLS_HOSTNAME_VALIDATION_ERR_JVM_NOT_CAPABLE.name(),
                iae.getMessage(), iae);
        }
        catch (IllegalAccessException iae)
        {
            LogUtilities.logError(iae, logger);
            // The JVM is preventing access to the Validation method
            throw AbstractSocketChannel.EXCEPTION_BUILDER.createGeneralException(
                SocketChannelMessageKey.TLS_HOSTNAME_VERIFICATION_ERR_JVM_PREVENTING_ACCESS.name(),
                iae.getMessage(), iae);
        }
        catch (InvocationTargetException ite)
        {
            LogUtilities.logError(ite, logger);
            // An exception was thrown while validating
            throw AbstractSocketChannel.EXCEPTION_BUILDER.createGeneralException(
                SocketChannelMessageKey.TLS_HOSTNAME_VERIFICATION_ERR.name(),
                ite.getMessage(), ite);
        }
    }
}
