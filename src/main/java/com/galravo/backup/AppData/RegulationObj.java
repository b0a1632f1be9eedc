/*
 * Gson maps the Header, Rows and AgreementLink JSON keys, and each row's Col1 and Col2, onto these
 * fields; the getters return them as stored.
 */
package com.galravo.backup.AppData;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a header row, data rows and an agreement link
 */

public class RegulationObj 
{
  /**
   * Columns start as empty strings, so a row missing a key reads as empty rather than null.
   */
  public static class Row
  {
    @SerializedName("Col1")
    String col1 = "";
    @SerializedName("Col2")
    String col2 = "";
    
    public String getCol1()
    {
      return col1;
    }
    public String getCol2()
    {
      return col2;
    }
  }
  @SerializedName("Header")
  Row header = null;
  
  @SerializedName("Rows")
  Row rows[] = null;
  
  @SerializedName("AgreementLink")
  String agreementLink = null;
  
  public Row getHeader()
  {
    return header;
  }

  public Row[] getRows()
  {
    return rows;
  }

  public String getAgreementLink()
  {
    return agreementLink;
  }
}
