/*
 * Groups the int constants for SkfImpl's plain int parameters: access rights, device states, PIN
 * types, algorithm identifiers, int booleans and key-authorization directions.
 */
package com.melrorix.skf.smj.dao;

public class Define {
    /**
     * Sets the inline length of ECCCIPHERBLOB.Cipher, so changing it changes that record's native
     * size.
     */
    public static final int MAXECCENC = 2048;
    /**
     * The admin and user account values are separate bits, 0x01 and 0x10, and
     * SECURE_ANYONE_ACCOUNT, 0xFF, has both set.
     */
    public static final int SECURE_NEVER_ACCOUNT = 0x00000000;
    public static final int SECURE_ADM_ACCOUNT = 0x00000001;
    public static final int SECURE_USER_ACCOUNT = 0x00000010;
    public static final int SECURE_ANYONE_ACCOUNT = 0x000000FF;

    public static final int DEV_ABSENT_STATE = 0x00000000;
    public static final int DEV_PRESENT_STATE = 0x00000001;
    public static final int DEV_UNKNOW_STATE = 0x00000002;

    public static final int USER_TYPE = 0x00000001;
    public static final int ADMIN_TYPE = 0x00000000;

    /**
     * Block cipher IDs put the algorithm in the second byte, 0x01 for SM1 and 0x04 for SM4. One
     * mode bit goes in the low byte: ECB 0x01, CBC 0x02, CFB 0x04, OFB 0x08 and MAC 0x10.
     */
    public static final int SGD_SM1_ECB =0x00000101;		// SM1算法ECB加密模式                                   
    public static final int SGD_SM1_CBC=0x00000102;			// SM1算法CBC加密模式                                           
    public static final int SGD_SM1_CFB =0x00000104;		// SM1算法CFB加密模式                                           
    public static final int SGD_SM1_OFB =0x00000108;		// SM1算法OFB加密模式                                           
    public static final int SGD_SM1_MAC  =0x00000110;		// SM1算法MAC运算                                                       
    public static final int SGD_SM4_ECB =0x00000401;		//SMS4算法ECB加密模式                                           
    public static final int SGD_SM4_CBC =0x00000402;		// SMS4算法CBC加密模式                                              
    public static final int SGD_SM4_CFB =0x00000404;		// SMS4算法CFB加密模式                                              
    public static final int SGD_SM4_OFB =0x00000408;		// SMS4算法OFB加密模式                                              
    public static final int SGD_SM4_MAC =0x00000410;		// SMS4算法MAC运算                                                       
    public static final int  SGD_SM2_1            =0X00020100;
    public static final int  SGD_SM2_2            =0X00020200;
    public static final int  SGD_SM2_3            =0X00020400;
    /**
     * SGD_SM3 has the value 1, like USER_TYPE and TRUE, so a wrong constant of equal value passes
     * unnoticed.
     */
    public static final int  SGD_SM3              =0x00000001;
    public static final int SGD_SHA1  =0x00000002;
    public static final int SGD_SHA256 =0x00000004;

    /**
     * These are ints for native int flags such as bPresent and bEncrypt, not Java booleans.
     */
    public static final int  TRUE                 =0x00000001;
    public static final int  FALSE                =0x00000000;

    public static final int SM2KEYAUTHDIRECTIONHORIZONTAL = 0;
    public static final int SM2KEYAUTHDIRECTIONVERTICAL = 1;
}
