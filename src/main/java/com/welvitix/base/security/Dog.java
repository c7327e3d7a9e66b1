/*
 * Reads a 100-byte block from the dongle when the class loads and decodes it into static state: a
 * permission flag per module and three GBK text fields. After a successful first read it starts a
 * background thread that rereads and re-decodes the block every hour. checkModulePerm answers from
 * the module flags, and the getters expose the decoded strings, the status and any failure
 * message. If the first read fails, the status stays false, the message is recorded, no thread is
 * started and every module flag stays 0.
 */
package com.welvitix.base.security;

import com.welvitix.base.exception.SysException;

import org.apache.log4j.Logger;

/**
 * Dog类提供服务器端加密狗信息获取及验证
 *
 */
public class Dog
{
    private static Logger log = Logger.getLogger(Dog.class);
    private static boolean dogStatus = false;
    private static String dogMessage = "";
    private static String com_name = "";
    private static String sp_versions = "";
    private static String versions = "";
    /**
     * The position of each code matches the position of its flag character in the permission
     * string. For example, index 9 is "ven".
     */
    private static String[] moduleCodes = new String[]
                                          {
                                           "acct",
                                           "wage",
                                           "mate",
                                           "equi",
                                           "budg",
                                           "drug",
                                           "person",
                                           "case",
                                           "diagnose",
                                           "ven",
                                           "forecast",
                                           "decision",
                                           "payctl",
                                           "perf",
                                           "bonus",
                                           "pote",
                                           "rep",
                                           "hisc",
                                           "stat"
    };
    /**
     * Each entry is 1 when the module is granted and 0 when it is not. The entries are written by
     * init and by the monitoring thread, and read by checkModulePerm.
     */
    private static int[] module = new int[moduleCodes.length];

    /**
     * Runs once at class load, so the first use of any member triggers the dongle read.
     */
    static
    {
      init();
    }

    public static boolean checkModulePerm(String code)
    {
      log.debug("sysCode:" + code);
      // "sys" is granted whether or not the dongle was read.
      if ("sys".equals(code))
      {
        return true;
      }
      for (int i = 0; i < moduleCodes.length; i++)
      {
        if (moduleCodes[i].equals(code))
        {
          log.debug("permCode:" + module[i]);
          if (module[i] == 1)
          {
            return true;
          }
          else
          {
            // Index 9 ("ven") is also granted when mate (2), equi (3) or drug (5) is granted.
            if (i == 9)
            {
              //mate、equi、drug任一模块开放时，也允许该模块
              if (module[2] == 1 || module[3] == 1 || module[5] == 1)
              {
                return true;
              }
              else
              {
                return false;
              }
            }
            else
            {
              return false;
            }
          }
        }
      }
      // Codes not in moduleCodes are denied.
      return false;
    }

    private static void init()
    {
      DOGRGDL sample = new DOGRGDL();
      sample.DogData = new byte[100];
      sample.DogAddr = 0;
      sample.DogBytes = 100;
      try
      {
        byte[] b = sample.CallReadDog();
        dogStatus = true;
        //处理模块权限
        String perms = new String(b, 0, 20, "GBK");
        for (int i = 0; i < module.length; i++)
        {
          if (perms.charAt(i) == '1')
          {
            module[i] = 1;
          }
          else
          {
            module[i] = 0;
          }
        }
        //处理销售版本
        int length = 30;
        // Scans bytes 21–29 for two consecutive zero bytes, and the first such position ends the
        // field; otherwise the field ends at 30. For example, if b[24] and b[25] are 0, length
        // becomes 24 and the text is bytes 21–23.
        for (int i = 21; i < b.length - 1 && i < length; i++)
        {
          if (b[i] == 0 && b[i + 1] == 0)
          {
            length = i;
            break;
          }
        }
        sp_versions = new String(b, 21, length - 21, "GBK");
        //处理用户名
        length = 70;
        // The same rule applies to bytes 31–69, with a default end of 70.
        for (int i = 31; i < b.length - 1 && i < length; i++)
        {
          if (b[i] == 0 && b[i + 1] == 0)
          {
            length = i;
            break;
          }
        }
        com_name = new String(b, 31, length - 31, "GBK");
        //处理版本名
        length = 80;
        // The same rule applies to bytes 71–79, with a default end of 80.
        for (int i = 71; i < b.length - 1 && i < length; i++)
        {
          if (b[i] == 0 && b[i + 1] == 0)
          {
            length = i;
            break;
          }
        }
        versions = new String(b, 71, length - 71, "GBK");

        // The monitoring thread started next builds its own reader instance, so this one is
        // released.
        sample = null;
        //启动监测线程
        new ReadDog().start();
      }
      catch (DOGException ex)
      {
        // The message is kept for getDogMessage.
        dogMessage = ex.getMessage();
        dogStatus = false;
      }
      catch (SysException ex)
      {
        dogMessage = ex.getMessage();
        dogStatus = false;
      }
      catch (Throwable ex)
      {
        // This also catches the UnsatisfiedLinkError thrown by the native call when the library
        // could not be loaded.
        log.error("DOG", ex);
        dogMessage = "服务器软件安装不正确，缺少动态链接库";
        dogStatus = false;
      }
    }

    /**
     * Repeats init's decoding in a loop so that permissions and texts follow the dongle while the
     * server runs.
     */
    static class ReadDog
    extends Thread
    {
    /**
     * One hour in milliseconds: 60 × 60 × 1000.
     */
    long sleeptime = 3600000;
    public void run()
    {
      DOGRGDL sample = new DOGRGDL();
      sample.DogData = new byte[100];
      sample.DogAddr = 0;
      sample.DogBytes = 100;
      try
      {
        // A failed read only sets the status to false, and the module flags and strings keep their
        // last decoded values.
        while (true)
        {
        try
        {
          byte[] b = sample.CallReadDog();
          dogStatus = true;
          //处理模块权限
          String perms = new String(b, 0, 20, "GBK");
          for (int i = 0; i < module.length; i++)
          {
            if (perms.charAt(i) == '1')
            {
              module[i] = 1;
            }
            else
            {
              module[i] = 0;
            }
          }
          //处理销售版本
          int length = 30;
          for (int i = 21; i < b.length - 1 && i < length; i++)
          {
            if (b[i] == 0 && b[i + 1] == 0)
            {
              length = i;
              break;
            }
          }
          sp_versions = new String(b, 21, length - 21, "GBK");
          //处理用户名
          length = 70;
          for (int i = 31; i < b.length - 1 && i < length; i++)
          {
            if (b[i] == 0 && b[i + 1] == 0)
            {
              length = i;
              break;
            }
          }
          com_name = new String(b, 31, length - 31, "GBK");
          //处理版本名
          length = 80;
          for (int i = 71; i < b.length - 1 && i < length; i++)
          {
            if (b[i] == 0 && b[i + 1] == 0)
            {
              length = i;
              break;
            }
          }
          versions = new String(b, 71, length - 71, "GBK");
        }
        catch (Exception ex)
        {
          dogStatus = false;
        }
          // Sleeps after both success and failure. An interruption leaves the loop and ends the
          // thread through the outer catch.
          sleep(sleeptime);
        }
      }
      catch (Exception ex)
      {
        throw new IllegalStateException("第一次线程休眠失败！"+sleeptime+ex);
      }
    }
    }

    /**
     * @return Returns the versions.
     */
    public static String getVersions()
    { return versions; }

    /**
     * @return Returns the sp_versions.
     */
    public static String getSp_Versions()
    { return sp_versions; }

    /**
     * @return Returns the com_name.
     */
    public static String getCom_name()
    { return com_name; }

    /**
     * @return Returns the module.
     */
    public static int[] getModule()
    { return module; }

    /**
     * Class loading has already run init, so this reads the dongle a second time and, on success,
     * starts another monitoring thread.
     */
    public static void main(String[] args) {
       init();
    }

    /**
     * @return Returns the dogStatus.
     */
    public static boolean getDogStatus()
    {
      return dogStatus;
    }

    /**
     * @return Returns the dogMessage.
     */
    public static String getDogMessage()
    {
      return dogMessage;
    }
}
