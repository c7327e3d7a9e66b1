/*
 * Holds per-key settings read by the servlet and supplies byte-level transforms applied to char
 * arrays. Four static helpers each change one value using an operand: flip low bits, XOR, rotate
 * left, or rotate right within eight bits. Encrypt and Decrypt run eight rounds on every array
 * element; character j of the formula picks the helper and Random[j] supplies its operand. Both
 * read the formula from a newly built SecurityKey, so they use the field's initial value and
 * ignore setFormula calls on other instances.
 */
package com.welvitix.base.security;

public class SecurityKey
{
    private String softwareFirms = "samplevendor";//软件厂商名称，每个软件厂商不同
    private boolean hasPassword = true;//是否启用密码
    private String random = "";//随机码
    private String password = "12345678";
    /**
     * When Encrypt or Decrypt gets a non-empty array, this must hold at least eight characters and
     * Random at least eight elements, or the round loop throws ArrayIndexOutOfBoundsException.
     */
    private String formula = "";//加密算法
    
    /**
     * @return the formula
     */
    public String getFormula()
    {
        return formula;
    }

    /**
     * @param formula the formula to set
     */
    public void setFormula(String formula)
    {
        this.formula = formula;
    }

    /**
     * @return the password
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    public static void main(String[] args)
    {

    }

    /**
     * @return the hasPassword
     */
    public boolean isHasPassword()
    {
        return hasPassword;
    }

    /**
     * @param hasPassword the hasPassword to set
     */
    public void setHasPassword(boolean hasPassword)
    {
        this.hasPassword = hasPassword;
    }

    

    /**
     * @return the random
     */
    public String getRandom()
    {
        return random;
    }

    /**
     * @param random the random to set
     */
    public void setRandom(String random)
    {
        this.random = random;
    }

    /**
     * @return the softwareFirms
     */
    public String getSoftwareFirms()
    {
        return softwareFirms;
    }

    /**
     * @param softwareFirms the softwareFirms to set
     */
    public void setSoftwareFirms(String softwareFirms)
    {
        this.softwareFirms = softwareFirms;
    }
    // ----------------------------------------------------------------------------

    /**
     * 将一个byte数据的某一位取反
     * 
     * 入口参数: BeHandleByte 被处理byte数据; HandleByte 处理数据
     * 返回参数：处理后数据
     * */
    public static char Not_Byte(char BeHandleByte, char HandleByte)
    {
        int Data;
        Data = BeHandleByte;
        // Only HandleByte % 8 matters, and every bit from 0 up to that value is flipped, not just
        // one bit. An operand of 2 or 10 flips bits 0, 1 and 2, so 0x00 becomes 0x07 and 0x05
        // becomes 0x02.
        HandleByte = (char) (HandleByte % 8);
        for (int i = 0; i <= HandleByte; i++)
        {
            switch (i)
            {
                case 0:
                    // Each case flips one bit. The clearing masks are eight bits wide, so clearing
                    // a bit also drops any bits above bit 7 of the input.
                    if ((Data & 0x01) == 0x01)
                        Data &= 0xfe;
                    else
                        Data |= 0x01;
                    break;
                case 1:
                    if ((Data & 0x02) == 0x02)
                        Data &= 0xfd;
                    else
                        Data |= 0x02;
                    break;
                case 2:
                    if ((Data & 0x04) == 0x04)
                        Data &= 0xfb;
                    else
                        Data |= 0x04;
                    break;
                case 3:
                    if ((Data & 0x08) == 0x08)
                        Data &= 0xf7;
                    else
                        Data |= 0x08;
                    break;
                case 4:
                    if ((Data & 0x10) == 0x10)
                        Data &= 0xef;
                    else
                        Data |= 0x10;
                    break;
                case 5:
                    if ((Data & 0x20) == 0x20)
                        Data &= 0xdf;
                    else
                        Data |= 0x20;
                    break;
                case 6:
                    if ((Data & 0x40) == 0x40)
                        Data &= 0xbf;
                    else
                        Data |= 0x40;
                    break;
                case 7:
                    if ((Data & 0x80) == 0x80)
                        Data &= 0x7f;
                    else
                        Data |= 0x80;
                    break;
                default:
                    break;
            }

        }
        return (char) Data;

    }

    /**
     * 两个byte数据异或运算
     * 
     * 入口参数: BeHandleByte 被处理byte数据; HandleByte 处理数据
     * 
     * 返回参数：处理后数据
     * */
    public static char Xor_Byte(char BeHandleByte, char HandleByte)
    {
        // XORs the full 16-bit char, so bits above bit 7 of either argument reach the result: 0x0F
        // ^ 0x3C gives 0x33.
        return (char) (BeHandleByte ^ HandleByte);
    }

    /**
     * 将一个byte数据循环左移
     * 
     * 入口参数: BeHandleByte 被处理byte数据; HandleByte 处理数据
     * 
     * 返回参数：处理后数据
     * */
    public static char RollLeft_Byte(char BeHandleByte, char HandleByte)
    {
        int Data;
        Data = BeHandleByte;
        // Rotates once per loop step, so the count is not reduced modulo 8. Bit 7 moves into bit 0
        // while the mask drops everything above bit 7; e.g. 0x81 rotated once becomes 0x03, and
        // rotating eight times restores an 8-bit input.
        for (int i = 1; i <= HandleByte; i++)
        {
            if ((Data & 0x80) == 0x80)
            {
                Data &= 0x7f;
                Data = Data * 2 + 1;
            }
            else
            {
                Data &= 0x7f;
                Data = Data * 2;
            }

        }
        return (char) Data;
    }

    /**
     * 将一个byte数据循环右移
     * 
     * 入口参数: BeHandleByte 被处理byte数据; HandleByte 处理数据
     * 
     * 返回参数：处理后数据
     * */
    public static char RollRight_Byte(char BeHandleByte, char HandleByte)
    {
        int Data;
        Data = BeHandleByte;
        // Mirrors the left rotation: bit 0 moves into bit 7, so 0x81 rotated once becomes 0xC0. A
        // count of zero returns the input unchanged.
        for (int i = 1; i <= HandleByte; i++)
        {
            if ((Data & 0x01) == 0x01)
            {
                Data &= 0xfe;
                Data = Data / 2 | 0x80;
            }
            else
            {
                Data &= 0xfe;
                Data = Data / 2;
            }

        }
        return (char) Data;
    }

    /**
     * 错误反馈函数
     *  */

    public static String ErrorHandle(int errorno)
    {
        String str;
        // Only the listed numbers have their own case; any other value takes the default branch.
        switch (errorno)
        {
            case 1:
                str = "";
                break;
            case 10:
                str = "没有设置算法允许";
                break;
            case 11:
                str = "没有设置密码允许";
                break;
            case 12:
                str = "";
                break;
            case 13:
                str = "";
                break;
            case 14:
                str = "密码错误,请向加密狗写入密码12345678,如果启用算法,密码必须经过算法加密后送入校验";
                break;
            case 15:
                str = "";
                break;
            case 16:
                str = "";
                break;
            case 17:
                str = "计数器为0，加密狗自锁";
                break;
            case 21:
                str = "";
                break;
            default:
                str = "";
                break;
        }
        return str;
    }

    /**
     * 功能： 把Random数组按照指定算法对Arr数组位运算
     * 
     * 入口参数：Arr 需要处理的数组
     * Random 随机数组
     * 返回参数：处理后数组
     * */
    public static void Encrypt(char[] Arr, char[] Random)
    {
        int i, j;
        char[] Formula_Buf;
        SecurityKey key = new SecurityKey();
        Formula_Buf = key.getFormula().toCharArray();
        // Works in place on Arr and returns nothing. Example with a formula starting ^< and Random
        // 0x0F, 0x01: 0x10 XORs to 0x1F, then rotates left to 0x3E. Formula characters other than
        // ~ ^ < > leave the value unchanged for that round.
        for (i = 0; i < Arr.length; i++)
        {
            for (j = 0; j < 8; j++)
            {
                switch (Formula_Buf[j])
                {
                    case '~':
                        // 取反
                        Arr[i] = Not_Byte(Arr[i], Random[j]);
                        break;
                    case '^':
                        // 异或
                        Arr[i] = Xor_Byte(Arr[i], Random[j]);
                        break;
                    case '<':
                        // 循环左移

                        Arr[i] = RollLeft_Byte(Arr[i], Random[j]);
                        break;
                    case '>':
                        // 循环右移

                        Arr[i] = RollRight_Byte(Arr[i], Random[j]);
                        break;

                    default:

                        break;
                }
            }
        }

    }

    /**
     * 功能： 把Random数组按照指定算法对Arr数组位运算
     * 
     * 入口参数：Arr  需要处理的数组
     * 
     * Random  随机数组
     * 
     * 返回参数：处理后数组
     * */
    public static void Decrypt(char[] Arr, char[] Random)
    {
        int i, j;
        char[] Formula_Buf;
        SecurityKey key = new SecurityKey();
        Formula_Buf = key.getFormula().toCharArray();
        // Runs the same eight rounds, in the same order and with the same helpers, as Encrypt, and
        // also works in place.
        for (i = 0; i < Arr.length; i++)
        {
            for (j = 0; j < 8; j++)
            {
                switch (Formula_Buf[j])
                {
                    case '~':
                        // 取反
                        Arr[i] = Not_Byte(Arr[i], Random[j]);
                        break;
                    case '^':
                        // 异或
                        Arr[i] = Xor_Byte(Arr[i], Random[j]);
                        break;
                    case '<':
                        // 循环左移

                        Arr[i] = RollLeft_Byte(Arr[i], Random[j]);
                        break;
                    case '>':
                        // 循环右移

                        Arr[i] = RollRight_Byte(Arr[i], Random[j]);
                        break;
                    default:

                        break;
                }
            }
        }

    }

    /**
     * Parses each string as a signed short and stores its 16-bit pattern, so "65" becomes 'A' and
     * "-1" becomes 0xFFFF. Input is not trimmed, so " 2" left by a comma split throws
     * NumberFormatException, as do values outside -32768..32767. DesArray must be at least as long
     * as Array, and slots past Array.length keep their old contents.
     */
    public static void Ary_StringToChar(String[] Array, char[] DesArray)
    {
        for (int i = 0; i < Array.length; i++)
            DesArray[i] = (char) Short.parseShort(Array[i]);
    }
}
