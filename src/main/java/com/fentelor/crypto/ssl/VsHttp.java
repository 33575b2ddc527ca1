package com.fentelor.crypto.ssl;

import com.fentelor.util.CUtil;
import com.fentelor.util.VsProperties;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class VsHttp extends VsSSL {
	/** Request: HTTP method (=GET or POST) (default=GET) */
	public static final String HTTP_METHOD         = "method";
	/** Request: path info (default=/) */
	public static final String HTTP_PATH_INFO      = "path-info";
	/** Request: query string */
	public static final String HTTP_QUERY_STRING   = "query-string";
	public static final String HTTP_REFERER        = "referer";
	public static final String HTTP_ACCEPT         = "accept";
	public static final String HTTP_ACCEPT_LANGUAGE= "accept-language";
	public static final String HTTP_ACCEPT_ENCODING= "accept-encoding";
	public static final String HTTP_ACCEPT_CHARSET = "accept-charset";
	public static final String HTTP_USER_AGENT     = "user-agent";
	public static final String HTTP_COOKIE         = "cookie";
	public static final String HTTP_CONNECTION     = "connection";
	/** Request: content type */
	public static final String HTTP_CONTENT_TYPE   = "content-type";
	/** Request: content length */
	public static final String HTTP_CONTENT_LENGTH = "content-length";
	public static final String HTTP_KEEP_ALIVE     = "keep-alive";
	public static final String HTTP_HOST           = "host";
	public static final String HTTP_REMOTE_HOST    = "remote-host";
	public static final String HTTP_DATE           = "date";
	/** Response: location (e.g. for redirect) */
	public static final String HTTP_LOCATION       = "location";
//
// Members
	private static final String[] headReqFlds = { HTTP_REFERER       ,HTTP_ACCEPT        ,HTTP_ACCEPT_LANGUAGE, HTTP_ACCEPT_ENCODING, HTTP_ACCEPT_CHARSET,
                                                HTTP_USER_AGENT    ,HTTP_COOKIE        ,HTTP_CONNECTION     ,HTTP_KEEP_ALIVE      , HTTP_HOST      ,
                                                      HTTP_REMOTE_HOST,HTTP_DATE 
                                                };
	private byte[]       respData;
	private VsProperties respHeader;
	private int          respCde;
	private String       respMsg;
//
// Constructor
//
	public VsHttp()
	throws VsSSLException { 
		super(2);
		resetVars();
	}
// 
// Commands
//
	/**
	 * Process http request and get reponse
	 * @param header request header host port cookie, etc.
	 * @param data data of the page in form name="xyz1" value"abc1" separated by & (&amp;) <br>
	 * &lt;form action="static/load_data.htm" method="get" enctype="application/x-www-form-url
	 * encoded"&gt;<br>
	 * &lt;input type="text" name="xyz1" value="abc1"&gt; <br>
	 * &lt;input type="text" name="xyz2" value="abc2"&gt;<br> 
	 * &lt;input type="submit" value="post parameters"&gt;<br>
	 * &lt;/form&gt;<br>
	 * @param timeout in seconds (default=120)
	 * @throws VsSSLException
	 */		
	public void process(VsProperties header,byte[] data,int timeout)
	throws VsSSLException {
		StringBuffer msg = new StringBuffer();     
		String s;  
//
		resetVars();
		s = (header==null) ? null : (String)header.get(HTTP_METHOD); msg.append(((s==null) ? "GET" : s)+" "); 
		s = (header==null) ? null : (String)header.get(HTTP_PATH_INFO); msg.append(((s==null) ? "/" : s));
		s = (header==null) ? null : (String)header.get(HTTP_QUERY_STRING);
		if (s!=null) msg.append("?"+s); msg.append(" HTTP/1.0\r\n");
		for (int i=0;i<headReqFlds.length;i++)
		{ s = (header==null) ? null : (String)header.get(headReqFlds[i]);
		  if (s != null) msg.append(makeFormalName(headReqFlds[i])+": "+s+"\r\n");
		}
		s = (header==null) ? null : (String)header.get(HTTP_COOKIE);
		if (s == null) {  
			s = (header==null) ? null : (String)header.get("set-cookie");
			if (s!=null) msg.append(makeFormalName(HTTP_COOKIE)+ ": "+s+"\r\n");
		}
		int lgn = (data==null) ? 0 : data.length;
		if (lgn>0)
		{ s = (header==null) ? null : (String)header.get(HTTP_CONTENT_TYPE);
		  msg.append(makeFormalName(HTTP_CONTENT_TYPE)+ ": ");
		  msg.append(((s==null) ? "application/x-www-form-urlencoded" : s) + "\r\n");
		  msg.append(makeFormalName(HTTP_CONTENT_LENGTH)+ ": "+lgn+"\r\n"); 
		}
		msg.append("\r\n");
		write(msg.toString().getBytes());
		if (data != null) write(data);
		flush();
		setTimeout(((timeout>0) ? timeout : 120)*1000);
		readResponse();
	}     

	/**
	 * Get Status code of server
	 * @return HTTP status code, -1 if no response was read
	 */
    public int getResponseCode() { return respCde; }

	/**
	 * Get Status message of server
	 * @return message of the HTTP status line
	 */
    public String getResponseMsg() { return respMsg; }

	/**
	 * Get HTTP Response header
	 * @return header
	 * @see VsProperties
	 */
    public VsProperties getResponseHeader() { return respHeader; }

	/**
	 * Get HTML response data
	 * @return data
	 */
    public byte[] getResponseData() { return respData; }

	/**
	 * Get Raw HTML response (Header + Data)
	 * @return data
	 */
    public byte[] getResponseRaw() { 
        StringBuffer msg = new StringBuffer();
        if (respCde<0) return null;
        msg.append("HTTP/1.0 "+respCde+" "+respMsg+"\r\n");
        Set set = respHeader.entrySet();
        for (Iterator i= set.iterator();i.hasNext();) { 
            Map.Entry entry = (Map.Entry)i.next();
            String key = (String)entry.getKey();
            Object value = entry.getValue();
            msg.append(key+": "+(String)value+"\r\n");
        }
        msg.append("\r\n");
        return (respData == null) ? msg.toString().getBytes() : CUtil.concateByteArray(msg.toString().getBytes(), respData);
    }
//
// Work horses
    public String makeFormalName(String s) {
            StringBuffer sb = new StringBuffer(s);
            int len = sb.length();

            boolean atStart = true;
            for (int i = 0; i < len; i++) {
                    char ch = sb.charAt(i);
                    if (atStart) {
                            sb.setCharAt(i, Character.toUpperCase(ch));
                            atStart = false;
                    } else if (ch == '-') {
                            atStart = true;
                    }
            }
            return sb.toString();
    }
	private void readResponse()
	throws VsSSLException {
		 String s,msg;
		 byte[] page;
		 int i,pos,tot,lgn;
// 
		 respHeader = new VsProperties();
// Get first line
		 s = readLine();
		 if (!s.startsWith("HTTP"))
			 throw new VsSSLException(VsSSLException.eSSL_READ,s);
		 i=s.indexOf(" ");
		 respCde = CUtil.atoi(s.substring(i+1,i+4));
		 respMsg = s.substring(i+5).trim();
//
// Read mime header
		 while (!(msg=readLine()).equals("")) {
			 i=msg.indexOf(":");
			 s = msg.substring(0,i);
			 msg=msg.substring(i+1).trim();
			 respHeader.put(s.toLowerCase(),msg);
		 }
//
// Read page
		 s = (String)respHeader.get("content-length");
		 if (s == null) {
			 page = new byte[2040];
			 pos=0;
			 tot=2040;
			 while ((lgn=read(page, pos, tot)) > 0) {
				tot-= lgn;
				pos+= lgn;
				if (tot<=0) {
					tot=2040;
					page=CUtil.setByteArrayLength(page, pos+tot);
				}
			 }
		 } else {
			  lgn = CUtil.atoi(s);
			  page = new byte[lgn];
			  pos=0;
			  tot=lgn;
			  while (tot>0&&(lgn=read(page, pos, tot)) > 0) {
				tot-= lgn;
				pos+= lgn;
			  }
		 }
		 respData = (pos==0) ? null : CUtil.setByteArrayLength(page, pos);
	}

	private void resetVars() { respData=null; respHeader=null; respCde=-1; respMsg=null; }
}
