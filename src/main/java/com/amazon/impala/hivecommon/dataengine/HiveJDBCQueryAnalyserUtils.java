package com.amazon.impala.hivecommon.dataengine;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text-only helpers that classify USE and SET statements, pull out identifiers and strip a leading
 * WITH clause, without a full SQL parse.
 */
public class HiveJDBCQueryAnalyserUtils {
  /**
   * States for the scan in removeWithExpression. Parentheses are counted separately in the INITIAL
   * and AS_CLAUSE states.
   */
  private enum ParseState {
    INITIAL,            // Beginning of query or after `,` WITH clause.
    QUOTE,              // Processing one of the quoted strings.
    AFTER_SUBQ,         // Found the closing parenthesis for the subquery
    AS_CLAUSE,          // Processing the optional query.
    AFTER_AS_CLAUSE     // Processed the optional query holding for potential `,`.
  };

  // Constants for removing WITH statement
  private static final String WITH_CASE = "WITH";
  // Constants for the pattern matching of setDatabricksCatalog statement
  // ie: `SET databricks.catalog = CATALOG_NAME`
  private static final String SET_DATABRICKS_CATALOG_PATTERN =
      "\\s*SET\\s+" + "databricks.catalog".toUpperCase().replace(".", "\\.") + "\\s*=\\s*(.+)";
  // Constants for the `USE [(?=`)|\s+]SCHEMA_NAME` pattern matching
  // It can also potentially catch the `USE [(?=`)|\s+]CATALOG` pattern, if the string starts with a `
  private static final String USE_SCHEMA_STATEMENT_PATTERN =
      "\\s*USE(?:(?=`)|\\s+)(.+)";

  // Constants for the `USE CATALOG [(?=`)|\s+]CATALOG_NAME` pattern matching
  private static final String USE_CATALOG_STATEMENT_PATTERN =
      "\\s*USE\\s+CATALOG(?:(?=`)|\\s+)(.+)";

  // A flag to identify that the WITH clause opening parenthesis wasn't found.
  private static final int AS_CLAUSE_NOT_FOUND = -1;

  /**
   * Returns the type of the query, judged by its first word.
   *
   * Ex:
   * SELECT * FROM <schema>.<table>
   * DESCRIBE TABLE_NAME
   *
   * @param query that will be analyzed
   * @return the Query type if found or "Type not found" is nothing was found
   */
  public static String queryAnalysis(String query) {
    String description = "DESCRIBE";
    String select = "SELECT";
    String queryTypeFound = "Type not found";
    // Splits on single spaces only, and the first word is compared in upper case. "select * from
    // t" gives SELECT, while a leading space or "SELECT\n*" gives "Type not found".
    final String[] queryTypes = query.split(" ");
    if (queryTypes[0].toUpperCase(Locale.ENGLISH).equals(description)) {
      queryTypeFound = description;
    } else if (queryTypes[0].toUpperCase(Locale.ENGLISH).equals(select)) {
      queryTypeFound = select;
    }
    return queryTypeFound;
  }

  /**
   * Analyze the potential `SET databricks.catalog = CATALOG_NAME` query
   * @param potentialSetCatalogStatement - the query to analyze
   * @return the catalog name corresponding to the catalog a user wants to access, null otherwise
   */
  public static String analyzeSetDatabricksCatalogStatement(String potentialSetCatalogStatement) {
    // The key is written in upper case, so CASE_INSENSITIVE is what lets lower-case input match.
    // DOTALL lets the value span lines, and matches() requires the whole string to fit. "set
    // databricks.catalog = main" gives main.
    final Pattern pattern = Pattern.compile(SET_DATABRICKS_CATALOG_PATTERN, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    final Matcher matcher = pattern.matcher(potentialSetCatalogStatement);
    if (!matcher.matches()) {
      return null;
    }
    return analyzeIdentifier(matcher.group(1));
  }

  /**
   * Analyze the potential USE statement to extract a CATALOG_NAME on the `USE CATALOG [(?=`)|\s+]CATALOG_NAME` pattern.
   * @param potentialUseCatalogStatement - the query to analyze
   * @return the catalog name corresponding to the catalog a user wants to access, null otherwise
   */
  public static String analyzeUseCatalogStatement(String potentialUseCatalogStatement) {
    // The lookahead lets a backtick follow CATALOG with no space, so "USE CATALOG`c`" matches and
    // gives c.
    final Pattern p = Pattern.compile(USE_CATALOG_STATEMENT_PATTERN, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    final Matcher m = p.matcher(potentialUseCatalogStatement);
    if (!m.matches()) {
      return null;
    }
    return analyzeIdentifier(m.group(1));
  }

  /**
   * Analyze the potential USE statement to extract a schema name on the `USE [(?=`)|\s+]SCHEMA_NAME` pattern
   * For example: `USE f0o` will return f0o, and `USE `f0o`` will return f0o
   * Also it can potentially analyze the `USE [(?=`)|\s+]CATALOG` pattern, if the string starts with a `
   * @param potentialUseStatement - the query to analyze
   * @return the schema name corresponding to the schema a user wants to access, null otherwise
   */
  public static String analyzeUseStatement (String potentialUseStatement) {
    // This pattern also matches "USE CATALOG main" and then returns "CATALOG". The catalog form
    // must be tested before this one.
    final Pattern p = Pattern.compile(USE_SCHEMA_STATEMENT_PATTERN, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    final Matcher m = p.matcher(potentialUseStatement);
    if (!m.matches()) {
      return null;
    }
    return analyzeIdentifier(m.group(1));
  }

  /**
   * Analyze the string provided, extract the identifier if found an identifier
   * @param identifier - string to analyze
   * @return the identifier as a string
   */
  public static String analyzeIdentifier(String identifier) {
    final StringBuilder sb = new StringBuilder();
    // If the string starts with a backtick ` character;
    // then attempt to find the matching backtick character closure.
    // For example, `1o``2o`.`3o`.	`4o`  will return the string 1o`2o
    if (identifier.startsWith("`")) {
      // We start at the second character, as the first character is the one giving us this condition
      int i = 1;
      // Constructing the identifier string
      while (i < identifier.length()) {
        final char c = identifier.charAt(i);
        // A doubled backtick becomes one literal backtick. "`a``b`.`c`" gives a`b, and parsing
        // stops at the first single backtick.
        if ('`' == c) {
          // Two backtick characters are an escaped backtick; a single one ends the identifier
          if (identifier.length() > (i + 1) &&
              '`' == identifier.charAt(i+1)) {
            sb.append(c);
            i+=2; // Increasing i by two characters
          } else {
            // If the closing backtick is missing, the loop runs to the end. "`abc" gives abc.
            break; // Break the loop
          }
        } else {
          sb.append(c);
          i++;
        }
      }
      // If the extracted string itself starts and ends with the backtick character `, strip those backticks
      if (2 <= sb.length() &&  '`' == sb.charAt(0) && '`' == sb.charAt(sb.length() - 1)) {
        // remove the backticks from the identifier string
        sb.deleteCharAt(sb.length() - 1); // deleting the backtick from the end of the string
        // Example: "```x```" first collapses to "`x`", and that outer pair is then stripped,
        // giving x.
        sb.deleteCharAt(0); // deleting the backtick from the beginning of the string
      }
    } else {
      // When the string doesn't start with a backtick ` character;
      // then find the last character of the identifier if there is one.
      // for example: f00b4r skjsd will return f00b4r, and f00b4r() --- skjsd will return f00b4r()
      for (int i = 0; i < identifier.length(); i++) {
        // An unquoted identifier ends at the first whitespace only. "USE foo;" gives "foo;" with
        // the semicolon kept.
        final char c = identifier.charAt(i);
        // Check if we reached the end of the identifier (white space)
        if (Character.isWhitespace(c)) {
          // We return what is in-between
          assert (0 != i);
          // Leading whitespace yields an empty string. The assert only fires when assertions are
          // enabled.
          break;
        } else {
          sb.append(c);
        }
      }
    }
    return sb.toString();
  }

  /**
   * Returns true if the statement is of the form `SET databricks.catalog = CATALOG_NAME`
   * @param setCatalogStatement - statement to analyze
   * @return true if the statement matches the SET databricks.catalog pattern, false otherwise
   */
  public static boolean isSetDatabricksCatalogStatement(String setCatalogStatement) {
    // Same pattern and flags as analyzeSetDatabricksCatalogStatement, so the two always agree on
    // what counts as a SET statement.
    final Pattern p = Pattern.compile(SET_DATABRICKS_CATALOG_PATTERN, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    final Matcher m = p.matcher(setCatalogStatement);
    return m.matches();
  }

  /**
   * Returns true if the statement is part of identifier of USE (?=`)|\s but also potentially USE CATALOG (?=`)|\s
   * @param useStatement - statement to analyze
   * @return true if the statement is part of the USE (?=`)|\s identifier pattern, false otherwise
   */
  public static boolean isUseStatement(String useStatement) {
    // Also true for "USE CATALOG x", because CATALOG passes as the identifier.
    final Pattern p = Pattern.compile(USE_SCHEMA_STATEMENT_PATTERN, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    final Matcher m = p.matcher(useStatement);
    return m.matches();
  }


  /**
   * Returns true if the statement is of the form USE CATALOG(?=`)|\s
   * @param useStatement - statement to analyze
   * @return true if the statement is part of the USE CATALOG (?=`)|\s identifier pattern, false otherwise
   */
  public static boolean isUseCatalogStatement(String useStatement) {
    final Pattern p = Pattern.compile(USE_CATALOG_STATEMENT_PATTERN, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    final Matcher m = p.matcher(useStatement);
    return m.matches();
  }

  /**
   * Removes WITH clause from a query, and returns the rest of the query as is.
   * Storing the removed WITH clause is out of scope - we only return the rest of the query as is.
   * <p/>
   * <pre>{@code
   *  WITH name_list {subquery,} SELECT|INSERT INTO tbl_name SELECT ...
   *  }</pre>
   *
   * @param query The provided query string
   * @return Returns the query string, with the the WITH statement removed, or empty if there is not a query
   * with the WITH statement
   */

  public static String removeWithExpression(String query) {
    // Check if the query begin with a WITH string
    if (!query.startsWith(WITH_CASE)) {
      // This is not a `WITH cte AS (...)....`
      return query;
    }
    // Skip the WITH string...
    final String str = query.substring(WITH_CASE.length());
    // The parentheses counter to find the end of the fullquery clause.
    int nbpar = 0;
    // Parentheses counter to find the end of the WITH clause.
    int asParPos = 0;
    // Assume that the first clause is INITIAL.
    ParseState ps = ParseState.INITIAL;
    // Needed for the QUOTE process to know when we need to stop advancing.
    // This value is initialized so that the compiler doesn't complain.
    char qchar = '\0';
    // Iterate through the string so we can find the end of the WITH clause.
    for (int i = 0; i < str.length(); ++i) {
      // The WITH check is case-sensitive and does not skip leading whitespace, so "with ..." comes
      // back unchanged. Each pass of this loop looks at one character, but states may move i
      // forward themselves.
      switch (ps) {
      case INITIAL:
        // We first check (while not in quotes) for quotes and parentheses.
        // We start by processing the left paren.
        // We end by finding the matching right paren.
        // If we find an `AS`, we enter in `AS_CLAUSE`.
        // We stay in `AS_CLAUSE` until we find the `(`.
        // We stay in `AS_CLAUSE` until we find the `)`.
        // We exit by finding a `,` or `SELECT`.
        // Once we find a quote, we enter `QUOTE` until we find the matching
        // quote.
        char c = str.charAt(i);
        switch (c) {
        case '`': // backquote, tick
        case '\'': // apostrophe
        case '"': // double quote
          // Quotes close on the same character. Only '[' differs: it closes on ']'.
          qchar = c;
          ps = ParseState.QUOTE;
          break;
        case '[': // brackets, closed by ']'
          qchar = ']';
          ps = ParseState.QUOTE;
          break;
        case '(':
          ++nbpar;
          break;
        case ')':
          --nbpar;
          // Only a ')' that brings the count back to zero ends the parenthesised part.
          if (0 == nbpar) {
            // This marks the end of the processing fullquery
            ps = ParseState.AFTER_SUBQ;
          }
          break;
        case 'A': // fall through
        case 'a':
          // We have a `As`, so we can just assume that the WITH statement
          // has an `,` or `Select`. We change the state to `AS_CLAUSE` to trace
          // for the opening and closing of the parentheses of the WITH clause.
          if (0 == nbpar) {
            // Checking if AS is part of an `As`. If so we want to move the position of
            // pointer to the `(` of the WITH clause.
            final int asPos = isAsClausePresent(str, i);
            if (AS_CLAUSE_NOT_FOUND != asPos) {
              ps = ParseState.AS_CLAUSE;
              // Setting the cursor to asPos - 1, such that it continues process at the
              // opening parentheses of the WITH clause.
              i = asPos - 1;
            }
          }
          break;
        default:
          break;
        }
        break;
      case QUOTE:
        // Assuming that we're at the position of the first character
        // of the string. We will process till we find the matching
        // quote.
        for (; i < str.length(); i++) {
          c = str.charAt(i);
          if ('\\' == c) {
            i++; // Skip the '\'
          } else if (qchar == c) {
            ps = ParseState.INITIAL;
            break;
          }
        }
        break;
      case AFTER_SUBQ:
        // Processed the fullquery clause so we're looking for the optional rename
        // or comma.
        c = str.charAt(i);
        if (Character.isWhitespace(c)) {
          // Characters other than whitespace and 'a'/'A' neither change the state nor end the scan
          // here.
          ps = ParseState.AFTER_SUBQ;
        } else if ('a' == c || 'A' == c) {
          // An `AS` was matched, so we want to find its position such that we can
          // change
          // the position of the pointer.
          final int asPos = isAsClausePresent(str, i);
          if (AS_CLAUSE_NOT_FOUND != asPos) {
            ps = ParseState.AS_CLAUSE;
            // Setting the cursor to asPos - 1, such that it continues process at the
            // opening parentheses of the WITH clause.
            i = asPos - 1;
          } else {
            // Not an `AS` clause, so no query follows the WITH clause.
            return "";
          }
        }
        break;
      case AS_CLAUSE:
        // We need to look for the matching parentheses, as its the opening parentheses
        // of the WITH clause.
        // So we need to ignore all the parentheses that comes in-between.
        c = str.charAt(i);
        // Parentheses inside quoted strings are not counted. The count returns to zero at the
        // end of each clause, so it is never reset between clauses.
        switch (c) {
        case '`': // backquote, tick
        case '\'': // apostrophe
        case '"': // double quote
          // Advance to the matching quote so parentheses inside it are ignored.
          for (++i; i < str.length(); i++) {
            final char qc = str.charAt(i);
            if ('\\' == qc) {
              i++; // Skip the '\'
            } else if (c == qc) {
              break;
            }
          }
          break;
        case '(':
          ++asParPos;
          break;
        case ')':
          --asParPos;
          if (0 == asParPos) {
            // This marks the end of the AS clause
            ps = ParseState.AFTER_AS_CLAUSE;
          }
          break;
        default:
          break;
        }
        break;
      case AFTER_AS_CLAUSE:
        // Processed the WITH clause so we're just looking for the optional comma.
        c = str.charAt(i);
        if (Character.isWhitespace(c)) {
          ps = ParseState.AFTER_AS_CLAUSE;
          break;
        } else if (',' == c) {
          // A comma starts the next named clause. Any other non-whitespace character begins the
          // main query, which is returned from that point.
          ps = ParseState.INITIAL;
          break;
        } else {
          return str.substring(i);
        }
      }
    }
    // No query was found after the WITH clause, so we return an empty query.
    return "";
  }

  /**
   * Checks whether an AS clause of a WITH statement starts at the given position.
   *
   * @param query
   *        Query in which to find the AS clause
   * @param asPosition
   *        position of `a`
   * @return
   *        Returns the position of the opening parentheses of the WITH clause, or AS_CLAUSE_NOT_FOUND.
   */
  private static int isAsClausePresent(String query, int asPosition) {
    // Getting the preceding and suceeding characters of the `AS`
    // such that we can identify the `AS` as an `as statement`.
    final char preceding = query.charAt(asPosition - 1);
    char succeeding;
    // "AS" only counts after a space, ')', backtick or double quote, so an 'a' inside a word such
    // as "data" is ignored.
    if ((' ' == preceding) || (')' == preceding) || ('`' == preceding) || ('"' == preceding)) {
      // The `As` is preceded by a space, a closing parenthesis or a closing quote.
      // The succeeding characters are checked without going past the end of the query.
      asPosition++;
      // Guards charAt when the query ends right after the 'a'.
      if (asPosition >= query.length()) {
        return AS_CLAUSE_NOT_FOUND;
      }
      succeeding = query.charAt(asPosition);
      if (('s' == succeeding) || ('S' == succeeding)) {
        // To check if this is the pattern: `AS`\s*'('
        // Only whitespace may appear between the `AS` and the opening parenthesis.
        do {
          // Steps past the 'S', then over any whitespace, to reach the character that must be '('.
          asPosition++;
        } while (asPosition < query.length() && Character.isWhitespace(query.charAt(asPosition)));
        if (asPosition < query.length() && '(' == query.charAt(asPosition)) {
          // Returns the index of '(' rather than a flag, so the caller can jump straight to it.
          return asPosition;
        }
      }
    }
    return AS_CLAUSE_NOT_FOUND;
  }
}
