/*
 * Removes a catalog qualifier from three-part names in a SQL statement, using a case-insensitive
 * regex built from one or more catalog names. A caller builds the pattern with
 * generateCatalogPattern or generateCatalogsPattern, which both use generatePartialRegex, and then
 * passes it to stripCatalog. stripCatalog reads the statement one character at a time, tracks open
 * string literals and quoted identifiers, and cuts the text into segments at delimiter characters
 * while counting dots outside quotes. Each finished segment goes to stripCatalogNameInSegment,
 * which applies the pattern only when the segment has exactly two such dots.
 */
package com.amazon.impala.jdbc.utils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DSCatalogStripUtil {
  private final static char STRING_LITERAL_QUOTE = '\'';
  private final static char IDENT_BACK_TICK = '`';
  private final static char IDENT_QUOTE = '"';
  private final static char IDENT_OPEN_BRACKET = '[';
  private final static char IDENT_CLOSE_BRACKET = ']';
  private final static char EMPTY_SPACE = ' ';
  private final static char SEPARATOR = '.';
  /**
   * Dot count that marks a catalog.schema.object name; segments with any other count are left
   * unchanged.
   */
  private final static int NUM_CST_DOT = 2;

  /**
   * Characters that end a segment in stripCatalog; each one stays as the last character of the
   * segment it ends.
   */
  private final static Set<Character> s_eonTagSets = new HashSet<Character>();

  // Presume all statements will follow SQL syntax containing "." in
  // identifiers or be completed with space or
  // certain characters
  static {
    // Fill in the EONs.
    s_eonTagSets.add(' ');
    s_eonTagSets.add('(');
    s_eonTagSets.add('\n');
    s_eonTagSets.add('\t');
    s_eonTagSets.add('=');
    s_eonTagSets.add('<');
    s_eonTagSets.add('>');
    s_eonTagSets.add(',');
    s_eonTagSets.add('\r');
    s_eonTagSets.add('\f');
  }

  /**
   * Returns a regex pattern matching the catalog name used as a qualifier prefix
   */
  public static String generateCatalogPattern(
      final String catalogName) {
    // A null name gives an empty pattern; an empty name gives " ()", which matches only a single
    // space.
    if(null == catalogName) {
      return "";
    }

    StringBuilder stringBuilder =
        new StringBuilder();

    StringBuilder partialRegexSBDTemp =
        new StringBuilder();

    stringBuilder.append(" (");
    stringBuilder.append(generatePartialRegex(partialRegexSBDTemp, catalogName));
    stringBuilder.append(")");

    return stringBuilder.toString();
  }

  /**
   * Returns a regex pattern matching any of the catalog names used as a qualifier prefix
   */
  public static String generateCatalogsPattern(
      final String[] catalogName) {
    if(null == catalogName || 0 == catalogName.length) {
      return "";
    }

    boolean isTriggered = false;

    StringBuilder stringBuilder =
        new StringBuilder();

    StringBuilder partialRegexSBDTemp =
        new StringBuilder();

    // The names are joined as alternatives in one group, so {"a","b"} gives "
    // ([Aa]\.|...|[Bb]\.|...)"; one builder serves every name because generatePartialRegex clears
    // it on each call.
    for (String catalog : catalogName) {
      if(!isTriggered) {
        isTriggered = true;
        stringBuilder.append(" (");
      } else {
        stringBuilder.append("|");
      }

      stringBuilder.append(generatePartialRegex(partialRegexSBDTemp, catalog));
    }
    stringBuilder.append(")");

    return stringBuilder.toString();
  }

  /**
   * Removes catalog qualifiers matching the pattern from the statement
   */
  public static String stripCatalog(
      final String actualStatement,
      final String catalogPattern) {
    // Any exception, such as one from a null statement or a pattern that fails to compile, returns
    // the statement unchanged.
    try {
      boolean isStringLiteralOpen = false;
      boolean isIdentifierOpen = false;
      char identClosePair = IDENT_BACK_TICK;

      int dotCount = 0;

      StringBuilder strReplacedSB =
          new StringBuilder();
      StringBuilder segmentSB =
          new StringBuilder();
      for (int i = 0; i < actualStatement.length(); ++i) {

        char currentCharacter = actualStatement.charAt(i);

        // Only the matching close character ends an identifier; every other character inside one
        // falls to the final branch, so delimiters, quotes and dots there neither split the
        // segment nor count.
        if(isIdentifierOpen && identClosePair == currentCharacter) {
          isIdentifierOpen = false;
          segmentSB.append(currentCharacter);
          continue;
        }

        if (!isIdentifierOpen && STRING_LITERAL_QUOTE == currentCharacter) {
          segmentSB.append(currentCharacter);

          // A closing quote flushes the segment, literal included, without matching against the
          // pattern, and resets the dot count.
          if (isStringLiteralOpen) {
            isStringLiteralOpen = false;
            strReplacedSB.append(segmentSB.toString());
            segmentSB.setLength(0);
            dotCount = 0;
          } else {
            isStringLiteralOpen = true;
          }

        } else if(
            !isStringLiteralOpen &&
                !isIdentifierOpen &&
                (
                    IDENT_BACK_TICK == currentCharacter ||
                        IDENT_QUOTE == currentCharacter ||
                        IDENT_OPEN_BRACKET == currentCharacter)) {

          isIdentifierOpen = true;
          identClosePair = IDENT_OPEN_BRACKET == currentCharacter ?
              IDENT_CLOSE_BRACKET : currentCharacter;
          segmentSB.append(currentCharacter);

        } else if (
            !isStringLiteralOpen &&
                !isIdentifierOpen &&
                s_eonTagSets.contains(currentCharacter)) {
          segmentSB.append(currentCharacter);

          // For "SELECT a FROM cat.db.t WHERE", the segment "cat.db.t " has two dots, becomes "
          // cat.db.t ", and the match " cat." is removed, leaving "db.t ".
          strReplacedSB.append(
              stripCatalogNameInSegment(segmentSB.toString(), catalogPattern, dotCount));

          segmentSB.setLength(0);
          dotCount = 0;

        } else if(!isStringLiteralOpen &&
            !isIdentifierOpen &&
            SEPARATOR == currentCharacter) {
          segmentSB.append(currentCharacter);
          // Counted only outside literals and identifiers, so `my.cat`.db.t counts two dots, not
          // three.
          dotCount ++;
        } else {
          segmentSB.append(currentCharacter);
        }
      }

      // A literal or identifier still open at the end is copied without stripping.
      if(!isStringLiteralOpen && !isIdentifierOpen) {
        strReplacedSB.append(
            stripCatalogNameInSegment(
                segmentSB.toString(), catalogPattern, dotCount));
      } else {
        strReplacedSB.append(segmentSB.toString());
      }

      return strReplacedSB.toString();

    }
    catch (Exception e) {
      return actualStatement;
    }
  }

  /**
   * Returns partialRegex pattern
   */
  private static String generatePartialRegex(
      StringBuilder partialRegexSB,
      final String patternString) {
    if(null == partialRegexSB ||
        null == patternString ||
        patternString.isEmpty()) {
      return "";
    }

    final String upperCase = patternString.toUpperCase(Locale.ROOT);
    final String lowerCase = patternString.toLowerCase(Locale.ROOT);

    partialRegexSB.setLength(0);

    // Each character becomes its upper and lower case in brackets, so "ab" gives "[Aa][Bb]".
    for (int i = 0; i < patternString.length(); ++i) {
      partialRegexSB.append("[");
      partialRegexSB.append(upperCase.charAt(i));
      partialRegexSB.append(lowerCase.charAt(i));
      partialRegexSB.append("]");
    }

    String partialRegexTemp = partialRegexSB.toString();

    partialRegexSB.setLength(0);
    // The name is accepted bare, in double quotes, in backticks or in brackets, and each form must
    // be followed by a dot.
    partialRegexSB.append(partialRegexTemp + "\\.|");
    partialRegexSB.append("\"" + partialRegexTemp + "\"\\.|");
    partialRegexSB.append("`" + partialRegexTemp + "`\\.|");
    partialRegexSB.append("\\[" + partialRegexTemp + "\\]\\.");

    return partialRegexSB.toString();
  }
  /**
   * Removes the first catalog pattern match if the segment is a three-part name, else returns it unchanged
   */
  private static String stripCatalogNameInSegment(
      final String segment,
      final String catalogPattern,
      final int dotCount) {
    // The added space lets the pattern's leading space match; a match consumes it, but if nothing
    // matches the returned text keeps it.
    String temp = EMPTY_SPACE + segment;
    return (NUM_CST_DOT == dotCount) ? temp.replaceFirst(catalogPattern, "") : segment;
  }
}
