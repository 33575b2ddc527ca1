package com.fentelor.util;

import java.io.IOException;

/**
 * A utility class for converting the constrained binary format 
 * dictionary to VsProperties.
 * <p> A VsBinary instance can store a constrained binary format dictionary
 * object. It is generated/consumed by native binary code (e.g. C, C++).
 */
public class TDictionary implements VsConstants
{
  /**
  * A constant indicating a string value qualifier
  */
  private static final short TDICT_STRING_TYPE=1;
  
  /**
  * A constant indicating a number value qualifier
  */  
  private static final short TDICT_NUMBER_TYPE=2;
  
  /**
  * A constant indicating a integer value qualifier
  */  
  private static final short TDICT_INTEGER_TYPE=3;
  
  /**
  * A constant indicating a float value qualifier
  */  
  private static final short TDICT_FLOAT_TYPE=4;
  
  /**
  * A constant indicating a date value qualifier
  */  
  private static final short TDICT_DATE_TYPE=5;
  
  /**
  * A constant indicating an array value qualifier
  */  
  private static final short TDICT_ARRAY_TYPE=6;
	
  /** Converts binary dictionary data to a VsProperties object.
   * @param data Binary dictionary data.
   * @return VsProperties object.
   */
  public VsProperties toVsProp(byte[] data) throws IOException
  {
    // Create an empty vsprops and a reader over the binary.
    VsProperties retProp = new VsProperties();
    VsBinary vsbin = new VsBinary(data);
    try
    { 
      // Toss out length bytes.
      vsbin.getInt();
      // Get the status.
      retProp.put(TDICT_STATUS,getdictInt(vsbin));
      
      // Get the status message.
      retProp.put(TDICT_MESSAGE,getdictStr(vsbin));
          
      // Get the template row offset.
      retProp.put(TDICT_ROWOFFSET,getdictStr(vsbin));
          
      // Get the template new row number.
      retProp.put(TDICT_NEXTROW,getdictStr(vsbin));
          
      // Get the template start row number.
      retProp.put(TDICT_STARTROW,getdictStr(vsbin));
          
      // Discard this.
      vsbin.getInt();
          
      // Get the entry count.
      int entrycount = vsbin.getInt();
       
      // Discard cellcount an roffset we dont know what these are yet.
      vsbin.getInt();
      vsbin.getInt();
      retProp.put(TDICT_ENTRYCOUNT,new Integer(entrycount));
      
      // Entry size tracking.
      int entrysize=0;
      int step=0;
      // Iterate through the dictionary elements.    Structure for every entry follows:
      // [ELEMENT LEN][ENTRY LEN][NAME LEN][NAME STR][VALUE] ([VALUE] can be singleton or array of singleton)	
      for (int i=0; i<entrycount; i++)
      {
          // Each element.
          if (entrysize <= 0)
          {
            // Get complete length.
            vsbin.getInt();
            // Get entry (row) length.
            entrysize = vsbin.getInt();  
          }
          // Roll back our entry number.
          entrysize--;
          
          // Toss out entry length.
          vsbin.getInt();
              
          // Get the name of the element.
          String name = getdictStr(vsbin);
          
          // The two-byte type indicator tells if we are an array or a single value.
          boolean isarray = ((vsbin.getShort()) == TDICT_ARRAY_TYPE ? true : false);
          int sz = 1;

        // If it is an array then we have to loop through the entries and put into array of values...
        if (isarray)
        {
          // Array header: a short, the array name, another short and an int, all skipped before
          // the element count.
          vsbin.getShort();
          // Get the arrayname and discard.
          getdictStr(vsbin);
          vsbin.getShort();
          vsbin.getInt();
              
          // Get size of the array.
          sz = vsbin.getInt();   
              
          // Every element takes at least one length word, so the count can
          // never exceed the size of the buffer.
          if (sz < 0 || sz > vsbin.getLength())
            throw new IOException("EOVsBinary");
              
          // For an empty array nothing is stored, so the name is absent from the result.
          if (sz != 0) 
          {
            // Get the array type value.
            short arrayvalue_type = vsbin.getShort();
      
            // Loop through the array elements and put them into a normalized
            // array. Every element after the first is preceded by its type.
            if (arrayvalue_type == TDICT_INTEGER_TYPE)
            {
              Integer[] intprop = new Integer[sz];
              for (int j=0; j<sz; j++)
              {
                if (j > 0)
                  vsbin.getShort();
                intprop[j] = getdictIntLen(vsbin);
              }
              retProp.put(name,intprop);
            }
            else if (arrayvalue_type == TDICT_STRING_TYPE)
            {  
              String[] strprop = new String[sz];
              for (int j=0; j<sz; j++)
              {
                if (j > 0)
                  vsbin.getShort();
                strprop[j] = getdictStr(vsbin);
              }
              retProp.put(name,strprop);
            }
            else		// Array of byte arrays
            {
              VsBinary[] vsbinprop = new VsBinary[sz];
              for (int j=0; j<sz; j++)
              {
                if (j > 0)
                  vsbin.getShort();
                vsbinprop[j] = new VsBinary(getdictBin(vsbin,false));
              }
              retProp.put(name,vsbinprop);
            }
          }
        }
        else
        {
          sz = 1;
          short type = vsbin.getShort();
          // Get the value.
          if (type == TDICT_INTEGER_TYPE)	
            retProp.put(name,getdictIntLen(vsbin));
          else if (type == TDICT_STRING_TYPE) 
            retProp.put(name,getdictStr(vsbin));
          else
            retProp.put(name,new VsBinary(getdictBin(vsbin,false)));
        }
      }
    }
    catch (IOException eof)
    {
      throw eof;
    }
    return retProp;
  }
    
  /** Get and return binary data element as byte array.
   * @param vsbin Buffer to read from.
   * @param remnull Do we remove a trailing null terminator or not?
   * @return Byte array object, or null if the length is not positive.
   */
  private byte[] getdictBin(VsBinary vsbin, boolean remnull) throws IOException 
  {
    int len = 0;
    byte[] strbin = null;
    try
    {
      len = vsbin.getInt();
      // Do something different based on length.
      if (len > 0) 
      {
        strbin = vsbin.getBytes(len);
        if (remnull)
          if (strbin[len-1] == 0)
            strbin = CUtil.setByteArrayLength(strbin,len-1);
      }
    }
    catch (IOException eof)
    {
      throw eof;
    }
    return strbin;
  }
    
  /** Get and return binary data element as Integer object.
   * @param vsbin Buffer to read from.
   * @return Integer instance.
   */
  private Integer getdictInt(VsBinary vsbin) throws IOException
  {
    int retval;
  
    // Get the integer without length.
    try
    {
      retval = vsbin.getInt();
    }
    catch (IOException eof)
    {
      throw eof;
    }
    
   return new Integer(retval); 
  }
  
  /** Get and return binary data element as Integer object.
   * @param vsbin Buffer to read from.
   * @return Integer instance.
   */
  private Integer getdictIntLen(VsBinary vsbin) throws IOException
  {
    // Bytes 00 00 00 04 00 00 00 2A yield 42. A length word of 0 yields 0 and reads nothing more.
    int retval;
  
    // Get the integer with length. If the length is positive, the value
    // follows it; otherwise the length itself is returned.
    try
    {
      retval = vsbin.getInt();
      if (retval > 0)
        retval = vsbin.getInt();
    }
    catch (IOException eof)
    {
      throw eof;
    }
    
    return new Integer(retval); 
  }
  
  /** Get and return binary data element as String object.
   * @param vsbin Buffer to read from.
   * @return String instance.
   */
  private String getdictStr(VsBinary vsbin) throws IOException
  {
    // An absent or empty element becomes "". Otherwise the bytes, minus one trailing 0, are
    // decoded as UTF-8.
    byte[] strbin;
  
    // Get the string.
    strbin = getdictBin(vsbin,true);
   
    if (strbin == null) 
      return new String("");
    else  
      // Convert the string.
      return new String(strbin,"UTF8");
  }
}
