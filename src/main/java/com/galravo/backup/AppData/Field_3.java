/*
 * Integer-valued field token that adds a no-argument copy factory, value equality and a plain
 * getter and setter on top of IntegerToken.
 */
package com.galravo.backup.AppData;

import com.galravo.backup.AppData.Vitems.IToken;

public class Field_3 extends IntegerToken implements IToken.IField
{
  public Field_3()
  {
    super();
  }
  @Override
  public IToken.IField cloneDummy()
  {
    return new Field_3();
  }
  public Field_3(final int fieldValue)
  {
    super(fieldValue);
  }
  @Override
  public boolean equals(final IToken.IField other)
  {
    // Equality holds only for another Field_3 with the same value; any other field type fails the
    // cast and gives false.
    try
    {
      return (token == ((Field_3) other).token); 
    } catch(ClassCastException e)
    {
      return false;
    }
  }
  public void setField(int fieldValue)
  {
    token = fieldValue;
  }
  public int getField()
  {
    return token;
  }
}
