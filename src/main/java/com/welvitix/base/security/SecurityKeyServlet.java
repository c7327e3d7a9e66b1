/*
 * Answers GET requests from a client that talks to a hardware key. The SecurityKeyFlag parameter
 * picks one branch, which turns comma-separated request numbers into char arrays, transforms them
 * with SecurityKey, and renders the result as comma-separated decimal values. Each request builds
 * its own SecurityKey, so only that class's initial field values apply and nothing is kept between
 * requests. The response is written once, after the branch, so any exception skips the write and
 * is only printed on the server; this includes the NullPointerException from calling toString on a
 * missing parameter.
 */
package com.welvitix.base.security;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 加密狗类
 * */

public class SecurityKeyServlet extends HttpServlet {

	/**
	 * Destruction of the servlet. <br>
	 */
	@Override
	public void destroy() {
	    super.destroy();
	}

	/**
	 * The doGet method of the servlet. <br>
	 *
	 * @param request the request sent by the client to the server
	 * @param response the response sent by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

	    try
        {
            SecurityKey key = new SecurityKey();
            String pmValue = request.getParameter("SecurityKeyFlag").toString();
            String postValue = "";
            String valueList = "";
            if (pmValue.equals(""))
            {
                // Passes the path part of a file URL for WEB-INF/license.xml, under the web
                // application's real root, to LicenceData and returns its result as the body.
                postValue = LicenceData.parseMDFromFile(new URL("file:///"
                        + this.getServletContext().getRealPath("/")
                        + "/WEB-INF/license.xml").getPath());
            }

            else if (pmValue.equals("SoftwareFirms"))//获取软件厂商名称
            {
                postValue = key.getSoftwareFirms();
            }

            else if (pmValue.equals("HasPassword"))//检查是否需要设置密码
            {
                if (key.isHasPassword())
                    postValue = "HasPassword";
                else
                    postValue = "NotHasPassword";
            }

            else if (pmValue.equals("Capibility"))//设置Capibility
            {
                // The array has a fixed size of 50. More than 50 listed values throw, fewer leave
                // zeros, and the body always has 50 numbers; e.g. 65,-1 gives 65,-1 followed by 48
                // zeros.
                char[] Capibilitychar = new char[50];
                String Capibility = request.getParameter("Capibility")
                        .toString();
                String[] Capibilitystr = Capibility.split(",");
                key.Ary_StringToChar(Capibilitystr, Capibilitychar);
                valueList = "";
                for (int i = 0; i < Capibilitychar.length; i++)
                    valueList += "," + Capibilitychar[i];

                // Casting to short prints chars at or above 0x8000 as negatives, matching the
                // signed values Ary_StringToChar accepts. substring(1) then drops the leading
                // comma.
                for (int i = 0; i < Capibilitychar.length; i++)
                    postValue += "," + (short) Capibilitychar[i];
                postValue = postValue.substring(1);
            }
            else if (pmValue.equals("PasswordRandom"))//设置随机码
            {
                char[] randchar = new char[10];
                // The key's own password is encrypted with the client's random values. Encrypt
                // uses only the first eight of the ten slots, and the reply has one number per
                // password character.
                char[] passwordbuf = key.getPassword().toCharArray();
                String random = request.getParameter("Random").toString();
                String[] randomstr = random.split(",");
                key.Ary_StringToChar(randomstr, randchar);
                key.Encrypt(passwordbuf, randchar);
                for (int i = 0; i < passwordbuf.length; i++)
                    postValue += "," + (short) passwordbuf[i];
                postValue = postValue.substring(1);
            }
            else if (pmValue.equals("ReadBuffer"))//读取缓冲区
            {
                int sBeg = Integer.parseInt(request.getParameter("").toString());
                int sEnd = Integer.parseInt(request.getParameter("sEnd")
                        .toString());

                char[] randchar = new char[10];
                // Random is read only when the key has a password, and only then is the buffer
                // decrypted; otherwise the parsed values are echoed unchanged.
                if (key.isHasPassword())
                {
                    String random = request.getParameter("Random").toString();
                    String[] randomstr = random.split(",");
                    key.Ary_StringToChar(randomstr, randchar);
                }

                char[] bufferchar = new char[182];
                String buffer = request.getParameter("Buffer").toString();
                String[] bufferstr = buffer.split(",");
                key.Ary_StringToChar(bufferstr, bufferchar);

                if (key.isHasPassword())
                    key.Decrypt(bufferchar, randchar);
                for (int i = sBeg; i <= sEnd; i++)
                    valueList += "," + bufferchar[i - sBeg];
                // The reply always lists all 182 slots.
                for (int i = 0; i < bufferchar.length; i++)
                    postValue += "," + (short) bufferchar[i];
                postValue = postValue.substring(1);
            }

            else if (pmValue.equals("WriteBuffer"))//写入缓冲区
            {
                char[] randchar = new char[10];
                if (key.isHasPassword())
                {
                    String random = request.getParameter("Random").toString();
                    String[] randomstr = random.split(",");
                    key.Ary_StringToChar(randomstr, randchar);
                }
                char[] bufferchar = new char[182];
                String buffer = request.getParameter("Buffer").toString();
                String[] bufferstr = buffer.split(",");
                key.Ary_StringToChar(bufferstr, bufferchar);
                // Parses the same way as ReadBuffer, but encrypts the buffer instead of decrypting
                // it before sending it back.
                if (key.isHasPassword())
                    key.Encrypt(bufferchar, randchar);
                for (int i = 0; i < bufferchar.length; i++)
                    postValue += "," + (short) bufferchar[i];
                postValue = postValue.substring(1);
            }

            else if (pmValue.equals("WritePassword"))//密码设置
            {
                // Unlike the buffer branches, this one requires Random whatever isHasPassword
                // returns, and the ten new password values are encrypted before they are returned.
                char[] randchar = new char[10];
                String random = request.getParameter("Random").toString();
                String[] randomstr = random.split(",");
                key.Ary_StringToChar(randomstr, randchar);
                char[] NewPaswordchar = new char[10];
                String buffer = request.getParameter("NewPassword").toString();
                String[] bufferstr = buffer.split(",");
                key.Ary_StringToChar(bufferstr, NewPaswordchar);
                for (int i = 0; i < 10; i++)
                    valueList += "," + NewPaswordchar[i];
                key.Encrypt(NewPaswordchar, randchar);
                for (int i = 0; i < NewPaswordchar.length; i++)
                    postValue += "," + (short) NewPaswordchar[i];
                postValue = postValue.substring(1);
            }

            // Reached only when no exception occurred. An unknown flag leaves postValue as
            // initialised, so the body is just a line break.
            response.setContentType("text/html");
            PrintWriter out;

            out = response.getWriter();
            out.println(postValue);
            out.flush();
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
	}

	/**
	 * The doPost method of the servlet. <br>
	 *
	 * @param request the request sent by the client to the server
	 * @param response the response sent by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		
	}

	/**
	 * Initialization of the servlet. <br>
	 *
	 * @throws ServletException if an error occurs
	 */
	@Override
	public void init() throws ServletException {
	}

}
