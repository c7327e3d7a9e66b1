/*
 * Static helpers for turning IPv4 addresses into numbers and back, checking dotted values as bit
 * patterns, splitting and trimming strings, and formatting or parsing dates. The IPv4 routines
 * share a lowest-byte-first order: putInt and getLong move a number to and from four bytes, and
 * the string forms read those bytes from the top. The path handling elsewhere tests getOsName's
 * result by prefix.
 */
package com.welvitix.uploadreport.common;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * 工具类
 * 
 */
public class Tools {
	
	/**
    * 将nValue的低4字节按低位在前写入bytes
    * @param bytes
    * @param nValue
    */
   protected static void putInt(byte[] bytes, long nValue) {
       // Writes the lowest byte first; the array needs at least four slots, and bits of nValue
       // above the lowest 32 are dropped.
       bytes[0] = (byte) nValue;
       bytes[1] = (byte) (nValue >> 8);
       bytes[2] = (byte) (nValue >> 16);
       bytes[3] = (byte) (nValue >> 24);
   }
	   
	/**
	 * IP地址(long数值) 转换为字符串
	 * @param value
	 * @return
	 */
   public static String getIpv4Str(long value) 
   {
       byte[] bytes = new byte[4];
       Tools.putInt(bytes, (value));
       String ipv4Str = "";
       // Bytes are read from the top down and masked with 0xFF to undo sign extension, so
       // 3232235777 gives 192.168.1.1.
       int tmp = bytes[3] & 0xFF;
       ipv4Str += (new Integer(tmp).toString() + ".");
       tmp = bytes[2] & 0xFF;
       ipv4Str += (new Integer(tmp).toString() + ".");
       tmp = bytes[1] & 0xFF;
       ipv4Str += (new Integer(tmp).toString() + ".");
       tmp = bytes[0] & 0xFF;
       ipv4Str += (new Integer(tmp).toString());
       return ipv4Str;
   }
   
	//IPV4ToInt
	public static int getIPv4ToInt(String ip)
	{
		// Each octet is peeled off at the next dot; a string with fewer than three dots makes
		// substring throw.
		String ip1 = ip.substring(0,ip.indexOf("."));
		ip = ip.substring(ip.indexOf(".")+1);
		String ip2 = ip.substring(0,ip.indexOf("."));
		ip = ip.substring(ip.indexOf(".")+1);
		String ip3 = ip.substring(0,ip.indexOf("."));
		String ip4 = ip.substring(ip.indexOf(".")+1);
		int i1 = Integer.parseInt(ip1);
		int i2 = Integer.parseInt(ip2);
		int i3 = Integer.parseInt(ip3);
		int i4 = Integer.parseInt(ip4);
		return (i1<<24)+(i2<<16)+(i3<<8)+i4;
	}
	
   /**
    * IPv4字符串转换为long数值，格式错误时返回-1
    * @param szIPAddr
    * @return long
    */
   public static long getIPv4ToLong(String szIPAddr) {
       try {
    	
           int[] tmp = new int[4];
           String[] st = split(szIPAddr, ".");
           if (st.length != 4)
               return -1;
           for (int i = 0; i < st.length; i++) {
               tmp[i] = (new Integer(st[i])).intValue();
           }
           byte[] bTmp = new byte[4];
           for (int j = 0; j < 4; j++) {
               bTmp[j] = (byte) tmp[3 - j];
           }
           return getLong(bTmp);
       } catch (Exception e) {
           // A non-numeric part or a null input also ends here as -1.
           return -1;
       }
   }

   /**
	* 按子串分割字符串
	* @param parentStr
 	* @param subStr
 	* @return String []
 	*/
	public static String [] split(String parentStr, String subStr) {
		Vector vec = new Vector();
		int oldPos = 0;
		int newPos = parentStr.indexOf(subStr);
		int parentLength = parentStr.length();
		int subStrLength = subStr.length();
		if (newPos != -1) {
			// newPos points just past the delimiter, so each piece ends the delimiter's length
			// before it.
			newPos += subStrLength;
		}
		while (newPos <= parentLength && newPos != -1) {
			vec.add(parentStr.substring(oldPos, newPos - subStrLength));
			oldPos = newPos;
			newPos = parentStr.indexOf(subStr, oldPos);
			if (newPos != -1) {
				newPos += subStr.length();
			}
		}
		// A tail after the last delimiter is kept, but an empty tail is not: a.b. splits into a
		// and b, while .a gives an empty first piece and then a.
		if (oldPos < parentLength) {
			vec.add(parentStr.substring(oldPos));
		}
		int l = vec.size();
		String[] temp = new String[l];
		for (int k = 0; k < l; k++) {
			temp[k] = (String) vec.elementAt(k);
		}
		return temp;
	}

   /**
    * 低位在前的byte[] 转换为 long
    * @param bytes
    * @return long
    */
   protected static long getLong(byte[] bytes) {
       // Each byte is masked before shifting so that a negative byte does not set the upper bits.
       long value = (bytes[0] & 0xFF);
       value |= ((long) (bytes[1] & 0xFF)) << 8;
       value |= ((long) (bytes[2] & 0xFF)) << 16;
       value |= ((long) (bytes[3] & 0xFF)) << 24;
       return value;
   }

   
   /**
    * 各段转为至少6位的二进制串并拼接，再用matchyz校验
    * 
    * @param data String
    * @return boolean
    */
   public static boolean matchzw(String data){
	   
	   Object[] datas = split(data, ".");
	   String data2 = "";
	   for(int i = 0; i < datas.length; i ++){
		   
		   // Each part is written in binary and left-padded with zeros to six digits; wider values
		   // keep all their digits. So 255.0 gives 11111111000000, which passes, while 1.2 gives
		   // 000001000010, which fails.
		   int a = Integer.parseInt(datas[i].toString());
		   String binaryTemp = Integer.toBinaryString(a);
		   while(binaryTemp.length() < 6){
			   
			   binaryTemp = 0 + binaryTemp;
		   }
		   
		   data2 += binaryTemp;
		   
	   }
	   
	   return matchyz(data2);
   }  

   /**
    * 判断二进制串是否以1开头且第一个0之后不再出现1
    * 
    * @param data String
    * @return boolean
    */
   public static boolean matchyz(String data){
	   
	   String zero = "";
	   int indexZero = data.indexOf("0");
	   
	   // Also returns false when there is no zero at all, since indexOf then gives -1, so an
	   // all-ones string fails.
	   if(indexZero<=0){
		   
		   return false;
	   }
	   
	   zero = data.substring(indexZero);
	   int b = zero.indexOf("1");
	   
	   if(b<0){
		   
		   return true;
	   }else {
		   
		   return false;
	   }
   }
   
   /**
    * Pattern with milliseconds used by the one-argument formatting and parsing helpers;
    * STR_DATE_FORMAT holds the same value.
    */
   public final static String dateFormte = "yyyy-MM-dd HH:mm:ss.SSS";
   
   public final static String STR_DATE_FORMAT = dateFormte;


   public static String formateDate(Date d) {

       if (d == null) {

           return "";

       }

       Calendar currentTime = Calendar.getInstance();
       currentTime.setTime(d);
       return formateDate(currentTime);

   }

   public static String formateDate(Calendar calendar) {

       if (calendar != null) {

           return formatDate(calendar.getTime(), dateFormte);

       }

       return "";


   }

   public static String getDateLongToString(long olddate){
       return formateDate(new Date(olddate));
   }
	 
   public static String formatDate(Date date, String format) {

       if (date == null) {

           return "";

       }

       if (format == null) {

           format = "";

       }

       SimpleDateFormat sdf = new SimpleDateFormat(format);

       String tmp = sdf.format(date);

       return tmp;

   }
   
   public static String getSubStringFormLastSepapator(String strSource,String strSepapator)
   {
       int nlastIndex;
       nlastIndex =strSource.lastIndexOf(strSepapator); 
       // Without the separator, lastIndexOf gives -1 and the whole string is returned.
       return strSource.substring(nlastIndex +1);
   }
   
   public static String genPathFromFileName(String strFileName)
   {
	   ClassLoader classLoader = Thread.currentThread()
       .getContextClassLoader();
	   URL url = null;
	   
	  if(classLoader!=null)
	  {
		   url = classLoader.getResource(strFileName);
		   // The URL path keeps percent escapes such as %20, which getResourceAsStream removes on
		   // Windows.
		   return url.getPath();
	  }
	  return null;   
   }
   
   public static String formatStrBySplit(String strSrc,String strSplit){
	   if(strSrc == null || strSplit == null){
		   return null;
	   }
	   StringBuffer bufferTar = new StringBuffer();
	   // strSplit is used as a regular expression for splitting but is appended as plain text.
	   // Empty pieces are skipped, so a,,b split on a comma gives a,b.
	   String[] arrTar =strSrc.split(strSplit);
	   for(int i = 0;i < arrTar.length ;i++){
		   if(!arrTar[i].equals("")){
		   if(i ==arrTar.length -1){
			   bufferTar.append(arrTar[i]);
		   }else{
			   bufferTar.append(arrTar[i] + strSplit);
		   }
		   }
	   }
	   return bufferTar.toString();
   }
   
   
   public static String getReplaceRegex(String regex, char replacement) {

		int nLength = regex.length();
		// Each listed metacharacter becomes the replacement and every other character is copied,
		// so a.b/c with _ gives a_b_c; the output is never longer than the input.
		char[] chBuffer = new char[nLength + nLength];
		int nOffset = 0;
		for (int i = 0; i < nLength; i++) {
			char ch = regex.charAt(i);
			switch (ch) {
			case '.':
			case '$':
			case '(':
			case ')':
			case '?':
			case '[':
			case ']':
			case '|':
			case '*':
			case '+':
			case '\\':
			case '/':
			case '}':
			case '^':
				ch = replacement;
				break;
			default:
				break;
			}
			chBuffer[nOffset++] = ch;
		}
		return String.valueOf(chBuffer, 0, nOffset);
	}
   
   public static Date strToDate(String dateStr){
       return strToDate(dateStr,dateFormte);
   }

   public static Date strToDate(String dateStr, String formatStr){
       SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
       try{
           // An empty string, a null string or text that does not match the pattern all yield
           // null; the last two also print the stack trace.
           if(dateStr.equalsIgnoreCase("")){
               return null;
           }
           java.util.Date date = sdf.parse(dateStr);
           Calendar calendar = Calendar.getInstance();
           calendar.setTime(date);
           return date;
       }catch(Exception e){
           e.printStackTrace();
       }
       return null;
   }
   /**
    * 返回操作系统名字
    * @return
    */
		public static String getOsName(){
			String os = "";
			os = System.getProperty("os.name");
			return os;
		}

	public static void main(String[] args){

		System.currentTimeMillis();
	}
   
}
