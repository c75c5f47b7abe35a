package com.prisavo.content;

/**
 * @Description: 返回调用接口Code的常量
 */
public class ResultAndResponseCode {

    /** Reponse Play Video */
    public static final int callplayer_RESULT_CODE = 123;

}
