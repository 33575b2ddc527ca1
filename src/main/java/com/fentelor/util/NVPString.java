package com.fentelor.util;

import java.util.Iterator;
import java.util.Map;

/**
 * Implements a Name Value Pair String. The string is an ordered list of name - value pairs. Names and values are separated by
 * '?' and each pair is separated by '%'. Values have all the '%' characters in them escaped by prepending them with '\'.
 */
public class NVPString {

	/**
	 * Create a new NVPString object
	 */
    public NVPString() {
        super();
    }

	/**
	 * Append a name - value pair. Notice that name pairs can be repeated into the string.
	 * 
	 * @param name
	 *            Name of the pair.
	 * @param value
	 *            Value of the pair. The character '%' is escaped into '\%' before the value is appended to the string.
	 */
     public void append(String name, String value)
     {
         // Each pair is written as name?value% and the name is not escaped.
         nvpBuf.append(name);
         nvpBuf.append('?');
         nvpBuf.append(makeVal(value));
         nvpBuf.append('%');
     }

	/**
	 * Append a name - value pair. Notice that name pairs can be repeated into the string.
	 * 
	 * @param name
	 *            Name of the pair.
	 * @param prefix
	 *            A prefix for the value string.
	 * @param value
	 *            Value of the pair. The character '%' is escaped into '\%' before the value is appended to the string.
	 */
     public void append(String name, String prefix, String value)
     {
         nvpBuf.append(name);
         nvpBuf.append('?');
         nvpBuf.append(prefix);
         nvpBuf.append(makeVal(value));
         nvpBuf.append('%');
     }


	 /**
	  * Only String, Integer and VsBinary values are written. A null value becomes an empty value,
	  * and values of any other type are skipped without notice. Pairs come out in the entry set's
	  * iteration order.
	  */
	 public void append(VsProperties props)	{
		 Iterator i = props.entrySet().iterator();
		 while (i.hasNext()) {
			 Map.Entry me = (Map.Entry)i.next();
			 String key = (String)me.getKey();
			 Object obj = me.getValue();
			 if (obj == null)
				 append(key,"");
			 else {
				 String type = obj.getClass().getName();
				 if (type.equalsIgnoreCase("java.lang.String"))
					 append(key,(String)obj);
				 else if (type.equalsIgnoreCase("java.lang.Integer"))
					 append(key,obj.toString());
				 else if (type.equalsIgnoreCase("com.fentelor.util.VsBinary")) {
					 byte[] data = ((VsBinary)obj).getBinary();
					 // Binary values are marked with the "[x64]" prefix, ahead of the Base64Recode
					 // text.
					 append(key,"[x64]",BaseConversion.Base64Recode(data));
				 }
			 }
		 }
	 }
	 
     public String toString() {
        return nvpBuf.toString();
    }


     /**
      * Puts a backslash before every '%'. For example "a%b%" becomes "a\%b\%".
      */
     private String makeVal(String value)
     {
         int cnt = value.indexOf('%');
         if(cnt < 0)
           return value;
         int shift = 0;
         StringBuffer newVal = new StringBuffer(value);
         do
         {
             // cnt indexes the unmodified value, so shift adds the backslashes already inserted.
             // In "5%%" the '%' at 1 gets its backslash at 1, and the one at 2 gets it at 3.
             newVal.insert(cnt + shift, '\\');
             shift++;
         }
         while((cnt = value.indexOf('%', cnt + 1)) >= 0);
         return newVal.toString();
     }

     private StringBuffer nvpBuf = new StringBuffer();
}
