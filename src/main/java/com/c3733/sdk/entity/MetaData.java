/*
 * Holds the integration parameters a game passes to GameSDK.init.
 */
package com.c3733.sdk.entity;

/**
 * 游戏接入参数
 */
public class MetaData {
    public String appid;
}
