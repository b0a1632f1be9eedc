/*
 * Stores one int token, using -1 for unset, and implements the token contract by hashing,
 * printing, parsing and measuring its decimal form.
 */
package com.galravo.backup.AppData;

import com.galravo.backup.AppData.Vitems.IToken;

/**
 * Base class for all integer vItem token. 
 *
 */
public abstract class IntegerToken implements IToken
{
  protected int token = -1;

  public IntegerToken()
  {
    super();
  }

  public IntegerToken(int val)
  {
    token = val;
  }
  @Override
  public long getHash()
  {
    return String.valueOf(token).hashCode();
  }

  @Override
  public StringBuilder appendToStringBuilder(StringBuilder stringBuilder)
  {
    stringBuilder.append(token);
    return stringBuilder;
  }

  @Override
  public Object[] getTokens()
  {
    return new Object[] { (Integer) token };
  }

  @Override
  public boolean parse(final String bodyString, final int start, final int end) throws IndexOutOfBoundsException, NumberFormatException
  {
    // Parses the characters from start up to but not including end; non-numeric text throws
    // NumberFormatException.
    token = Integer.parseInt(bodyString.substring(start, end));
    return true;
  }

  @Override
  public boolean setTokens(Object[] tokens)
  {
    try
    {
      token = (Integer) tokens[0];
    } catch(ClassCastException e)
    {
      return false;
    }
    return true;
  }

  @Override
  public boolean isValid()
  {
    return token > -1;
  }

  @Override
  public long getVItemByteCount()
  {
    // Counts decimal characters, e.g. 123 gives 3 and -5 gives 2; the unset value -1 counts as 0.
    return (token == -1) ? 0 : Integer.toString(token).length();
  }
}
