/*
 * Holds the status code and message returned by a request. The response counts as successful only
 * when the code parses to integer zero. print logs a failing response through the SDK log, and
 * released clears both fields.
 */
package com.brinofen.phone.core.voice.model;

import android.text.TextUtils;

import com.brinofen.phone.core.voice.util.Log4Util;

import java.io.Serializable;

/**
 * 该类为请求返回类
 * 
 */
public class Response implements Serializable{

    
    private static final long serialVersionUID = -3974808563240398663L;
    //状态码
    public String statusCode;
    //状态报文
    public String statusMsg;
    
    /**
     * After this, isError returns true, because a null code fails to parse.
     */
    public void released(){
        statusCode = null;
        statusMsg = null;
    }
    
    /**
     * 请求是否失败（状态码不为0或无法解析时为失败）
     * 
     * @return
     */
    public boolean isError() {
        boolean isError = true;
        try {
            // Any parse failure, such as null or "abc", counts as an error; "000" parses to 0 and
            // succeeds, while "-1" fails.
            if (Integer.valueOf(statusCode) == 0) {
                isError = false;
            }
        } catch (Exception e) {
            isError = true;
        }
        return isError;
    }
    
    /**
     * 获取返回的错误信息
     * 
     * @return
     */
    public String getStatusMsg(){
        return statusMsg;
    }
    
    /**
     * 打印错误信息
     */
    public void print(){
        // Empty codes are skipped, so a response whose code was never set logs nothing.
        if(isError() && !TextUtils.isEmpty(statusCode)){
            Log4Util.e("SDK_DEVICE", "The request failed , Cause of failed :" + statusMsg + "(" + statusCode + ")");
        }
    }
}
