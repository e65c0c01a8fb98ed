package com.c3733.sdk.entity;

/**
 * core.jar 的版本信息（zip 条目 properties）
 */
public class Version {
    public String versionName;
    /**
     * At start, core_temp.jar replaces core.jar only when this is higher.
     */
    public int versionCode;
    public String describe;
}
