/*
 * A timer task that, on each run, has the license data held by Preference check the USB dongle and
 * then reads its check mode. Mode 1 switches to client-side dongle checking by setting the dog
 * status to false and cancels this task. Otherwise the task only prints the outcome.
 */
package com.welvitix.base.security;

import com.welvitix.base.util.Preference;

import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * 加密狗定时检测任务
 */
public class DogTimerTask extends TimerTask
{
  private static boolean isRunning = false;
  private static Logger log = Logger.getLogger(DogTimerTask.class);

  public DogTimerTask()
  {}

  /**
   * 当狗异常的情况下，切换加密狗验证模式
   */
  public void run()
  {
    if (!isRunning)
    {
      System.out.println("开始定时检查服务器端加密狗...");
      boolean res = Preference.getLiceData().checkUsbDog();
      if (!res)
      {
        System.out.println("监测到服务器端加密狗出现异常，请检查！");
      }
      int modle = Preference.getLiceData().getDogCheckModle();
      if (modle == 1)
      {
        System.out.println("服务器端加密狗不存在，系统切换为客户端狗校验模式！");
        System.out.println("定时检查任务结束！");
        //切换校验模式，并停用定时器
        Preference.getLiceData().setDogStatus(false);
        // cancel stops future runs of this task; the current run still finishes below.
        this.cancel();
      }
      else
      {
        // The "normal" message is printed only when the check passed and the mode is 0; other mode
        // values print nothing here.
        if (res && modle == 0)
        {
          System.out.println("服务器端加密狗正常！");
        }
      }
      isRunning = false;
      System.out.println("加密狗检查结束！");
    }
    else //等待结束
    {System.out.println("等待中...");}
  }
}
