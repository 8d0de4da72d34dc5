/*
 * Holds the per-connection HTTP settings that the Thrift HTTP transport reads when it builds
 * requests and handles errors: the User-Agent string, optional custom request headers, retry and
 * error-emulation settings, and several flags. The User-Agent starts as a default built in the
 * constructor. A user-supplied entry is checked as a product token with an optional version and a
 * parenthesized comment, and is then appended to the default. Custom headers, including a random
 * session-tag header, live in a map created on first use, which the transport copies onto each
 * request.
 */
package com.amazon.impala.hivecommon.api;

import com.amazon.impala.dsi.core.utilities.Variant;
import com.amazon.impala.hivecommon.HttpErrorEmulationSettings;
import com.amazon.impala.hivecommon.HttpRetrySettings;
import com.amazon.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.amazon.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.amazon.impala.support.ILogger;
import com.amazon.impala.support.LogUtilities;
import com.amazon.impala.support.exceptions.ErrorException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TEHTTPSettings
{
    private static final int USER_AGENT_CHAR_BEGIN_OCTET = 0;
    private static final int USER_AGENT_CHAR_END_OCTET = 127;
    private static final int USER_AGENT_CTL_BEGIN_OCTET = 0;
    private static final int USER_AGENT_CTL_END_OCTET = 31;
    private static final String CLOSING_PAREN_STR = ")";
    private static final String OPENING_PAREN_STR = "(";
    private static final String SLASH_CHAR_STR = "/";
    private static final String THRIFT_SESSION_TAG_HEADER = "X-Thriftserver-Session-Tag";
    private static final String THRIFT_USER_ENTRY = " Java/THttpClient/HC ";

    /**
     * Characters that may not appear in a product name or version token; for example "My App"
     * fails because of the space.
     */
    private static final String USER_AGENT_SEPARATORS = "()<>@,;:\\\"/[]?={} \t";

    public boolean m_enableSessionTag = false;

    /**
     * Stays null until a header is added or a map is set, so getCustomHeaders can return null and
     * callers must check for that.
     */
    private Map<String, String> m_customHeaders = null;

    public ArrayList<HttpRetrySettings> m_httpRetrySettingsList = null;

    public Map<String, HttpErrorEmulationSettings> m_httpErrorEmulationSettingsMap = null;

    /**
     * When non-null, the HTTP client path returns the response this object produces instead of
     * sending a request.
     */
    public HttpErrorEmulationSettings m_currentHttpErrorEmulationSettings = null;

    /**
     * Passed together with m_currentQuery to each retry setting, which decides whether an error
     * status is retried.
     */
    public String m_currentAPICall = null;

    public String m_currentQuery = null;

    public boolean m_enableZeroRowsTesting = false;

    public int m_emulateZeroRowBlocks = 0;

    public String m_userAgentEntry;

    /**
     * When true, 400, 401 and 403 responses are searched for a token-expiration message.
     */
    public boolean m_isOAuth;

    //This setting is for returning error from response body.
    public boolean m_retrieveErrorFromBody = false;

    public int m_resultSetBlocksFetched = 0;

    public boolean m_throwDifferentExceptionOnRedirect = false;

    public TEHTTPSettings()
    {
        // The default entry ends with a space, so an entry later appended by setUserAgentEntry is
        // separated from it.
        m_userAgentEntry = createUserAgentDefault();
        m_httpRetrySettingsList = new ArrayList<HttpRetrySettings>();
        m_httpErrorEmulationSettingsMap = new HashMap<String, HttpErrorEmulationSettings>();
    }

	/**
	 * Adds a custom header to be sent with the request
	 * @param headerName
	 * @param headerValue
	 */
	public void addCustomHeader(String headerName, String headerValue)
	{
		if (null == m_customHeaders)
		{
			m_customHeaders = new HashMap<String, String>();
		}

		m_customHeaders.put(headerName, headerValue);
	}

	/**
	 * Get custom headers
	 * @return Map of custom headers sent for requests
	 */
	public Map<String, String> getCustomHeaders()
	{
		return m_customHeaders;
	}

	/**
	 * Removes a custom header to be sent with the request
	 * @param headerName Name of the header to remove
	 * @return the previously set value associated with the specified name
	 */
	public String removeCustomHeader(String headerName)
	{
		if (null != m_customHeaders)
		{
			return m_customHeaders.remove(headerName);
		}

		return null;
	}

	/**
	 * Removes the thrift session tag
	 * @param logger Logger
	 */
	public void removeThriftSessionTag(ILogger logger)
	{
		LogUtilities.logFunctionEntrance(logger);

		String tagRemoved = removeCustomHeader(THRIFT_SESSION_TAG_HEADER);
		LogUtilities.logDebug("Removed Thrift session tag in HTTP header: " + tagRemoved, logger);
	}

	public void setLegacyUserAgent()
	{
		m_userAgentEntry = THRIFT_USER_ENTRY;
	}

	public void setCustomHeaders(Map<String, String> customHeaders)
	{
		// The given map is stored as is, so later addCustomHeader and removeCustomHeader calls
		// change the caller's map.
		m_customHeaders = customHeaders;
	}

	/**
	 * Sets the thrift session tag with UUID
	 * @param logger Logger
	 */
	public void setThriftSessionTag(ILogger logger)
	{
		// Each call makes a new random UUID and overwrites any earlier tag stored under the same
		// header name.
		String sessionUUID = UUID.randomUUID().toString();
		LogUtilities.logDebug("Setting Thrift session tag in HTTP header: " + sessionUUID, logger);

		addCustomHeader(THRIFT_SESSION_TAG_HEADER, sessionUUID);
	}

	public void setUserAgentEntry(Variant value) throws ErrorException
	{
	    String userAgentEntry = value.getString();
	    // validUserAgentEntry either returns true or throws, so an invalid entry surfaces as an
	    // ErrorException and leaves m_userAgentEntry unchanged. A valid entry such as "MyApp/1.0"
	    // is appended to the current value, and an empty string appends nothing.
	    if (validUserAgentEntry(userAgentEntry))
	    {
	        m_userAgentEntry = m_userAgentEntry.concat(userAgentEntry);
	    }
	}

	private static String createUserAgentDefault()
	{
        int majorVersion = 2;
        int minorVersion = 6;
        int patchNumber = 39;

        // The "00" patterns pad the minor and patch numbers to at least two digits.
        String versionString = MessageFormat.format("{0,number,0}.{1,number,00}.{2,number,00}", majorVersion,
                minorVersion, patchNumber);

        String driverName = "ImpalaJDBC".replace("JDBC", "JDBCDriver");
        driverName = driverName.replaceAll("\\s", "");
        String productName = "Amazon" + driverName;

        String fullEntry = productName + "/" + versionString;
        fullEntry += THRIFT_USER_ENTRY;

        return fullEntry;
	}

	private boolean containsUserAgentTokenCharacters(String str)
	{
	    boolean validString = true;

	    // Returns false at the first character outside the token set; an empty string returns
	    // true.
	    for (char c : str.toCharArray())
	    {
	        if (!isUserAgentTokenCharacter(c))
	        {
	            validString = false;
	            break;
	        }
	    }

	    return validString;
	}

	private void handleInvalidUserAgentString(String fullEntry, String error) throws ErrorException
	{

        // Always throws an ErrorException carrying the whole entry and the reason, so no caller
        // continues past it.
        throw HiveJDBCCommonDriver.s_HiveMessages
                .createGeneralException(
		                HiveJDBCMessageKey.USER_AGENT_ENTRY_ERROR.name(), new String[] { fullEntry, error });
	}

	private boolean isUserAgentCommentChar(char c)
	{
	    // Comment text may hold any character except control characters and parentheses, so a
	    // nested comment such as "(a (b))" is rejected.
	    return !isUserAgentCtrlChar(c) && 
	            OPENING_PAREN_STR.charAt(0) != c && 
	            CLOSING_PAREN_STR.charAt(0) != c;
	}

	private boolean isUserAgentCtrlChar(char c)
	{
	    return (USER_AGENT_CTL_BEGIN_OCTET <= c) && (USER_AGENT_CTL_END_OCTET >= c);
	}

	private boolean isUserAgentTokenCharacter(char c)
	{
	    // A token character lies in the range 0-127, is not a control character (0-31) and is not
	    // in USER_AGENT_SEPARATORS.
	    return (USER_AGENT_CHAR_BEGIN_OCTET <= c) && (USER_AGENT_CHAR_END_OCTET >= c) && !isUserAgentCtrlChar(c)
	            && (-1 == USER_AGENT_SEPARATORS.indexOf(c));
	}

	private boolean validUserAgentEntry(String fullEntry) throws ErrorException
	{
		// deserialize the product token of the user agent
		// product = token ["/" product-version]
		// product-version = token
		String product = null;
		String version = null;
		String comment = null;
		// Everything from the first "(" onward is the comment: "MyApp/1.0 (Linux)" gives the
		// comment "(Linux)" and the product "MyApp/1.0 ".
		final int openingParenPos = fullEntry.indexOf(OPENING_PAREN_STR);

		if (-1 != openingParenPos)
		{
			comment = fullEntry.substring(openingParenPos).trim();
			product = fullEntry.substring(0, openingParenPos);
		}
		else
		{
			product = fullEntry;
		}

		final int slashPos = product.indexOf(SLASH_CHAR_STR);
		// Splits at the first slash, so "MyApp/1.0 " becomes the product "MyApp" and the version
		// "1.0" once both are trimmed.
		if (-1 != slashPos)
		{
			version = product.substring(slashPos + 1).trim();
			product = product.substring(0, slashPos);
		}

		product = product.trim();

		if (!product.isEmpty())
		{
			if (!containsUserAgentTokenCharacters(product))
			{
			    handleInvalidUserAgentString(fullEntry, "Invalid characters in product name");
			}
		}
		else
		{
			// An empty product is an error only when a slash was given, so "" and " (Linux)" pass
			// this check while "/1.0" fails.
			if (-1 != slashPos)
			{   
			    handleInvalidUserAgentString(fullEntry, "Product name is empty");
			}
		}

		if (null != version && !version.isEmpty())
		{
			if (!containsUserAgentTokenCharacters(version))
			{
                handleInvalidUserAgentString(fullEntry, "Invalid characters in product version");
				
			}
		}
		else
		{
			// A slash with nothing after it, as in "MyApp/", is rejected.
			if (-1 != slashPos)
			{
                handleInvalidUserAgentString(fullEntry, "Product version is empty");
			}
		}

		if (null != comment && !comment.isEmpty())
		{
			if (!comment.endsWith(CLOSING_PAREN_STR))
			{
                handleInvalidUserAgentString(fullEntry, "Comment is not surrounded by parenthesis");
			}

			// Only the characters between the outer parentheses are checked; the opening one is
			// present because the comment starts at the "(" found above.
			for (char commentChar : comment.substring(1, comment.length() - 1).toCharArray())
			{
				if (!isUserAgentCommentChar(commentChar))
				{
                    handleInvalidUserAgentString(fullEntry,
                            "Invalid characters in comment");
				}
			}
		}
		return true;
	}
}
