/*
 * Carries the settings that Radar reads at init. A Builder collects them through chained setters,
 * and build() copies every builder field into a new RadarConfig through the private constructor.
 * The context and appId are passed to the Builder constructor; every other field keeps its Java
 * default unless set, except appVersionCode, which starts at -1. setUserId() is the one setter on
 * the config itself, and Radar.setUserId calls it once the SDK is initialized.
 */
package com.galravan.radar.core;

import app.radar.ActivityPageNamer;
import app.radar.ErrorLogger;

import android.content.Context;

public class RadarConfig {

    public Context context;

    public String appId;

    public String userId;

    public String channel;

    public long appVersionCode;
    public String appVersionName;

    /**
     * Radar.with rejects a config whose kits is null. Kit types are gathered, and kits are
     * started, by walking this array in order.
     */
    public Kit[] kits;

    public ActivityPageNamer pageNameProvider;

    public ErrorLogger logImpl;

    public boolean forceTurnOn;

    public boolean printDebugLog;

    public boolean analyzeLeakForeground;

    /**
     * References are copied, not contents, so an array passed to kits(...) stays shared with the
     * caller.
     */
    private RadarConfig(Builder builder) {
        context = builder.context;
        appId = builder.appId;
        userId = builder.userId;
        channel = builder.channel;
        appVersionCode = builder.appVersionCode;
        appVersionName = builder.appVersionName;
        kits = builder.kits;
        pageNameProvider = builder.pageNameProvider;
        logImpl = builder.logImpl;
        forceTurnOn = builder.forceTurnOn;
        printDebugLog = builder.printDebugLog;
        analyzeLeakForeground = builder.analyzeLeakForeground;
    }

    public static final class Builder {
        public Context context;
        public String appId;
        public String userId;
        public String channel;
        /**
         * Stays -1 unless appVersionCode() is called.
         */
        public long appVersionCode = -1L;
        public String appVersionName;
        public Kit[] kits;
        public ActivityPageNamer pageNameProvider;
        public ErrorLogger logImpl;
        public boolean forceTurnOn;
        public boolean printDebugLog;
        public boolean analyzeLeakForeground;

        public Builder(Context context, String appId) {
            // Only the application context is kept, so a passed Activity is not held by the
            // config. A null context throws NullPointerException here.
            this.context = context.getApplicationContext();
            this.appId = appId;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder appVersionCode(long appVersionCode) {
            this.appVersionCode = appVersionCode;
            return this;
        }

        public Builder appVersionName(String appVersionName) {
            this.appVersionName = appVersionName;
            return this;
        }

        /**
         * Calling this with no arguments gives an empty array, not null, so Radar.with accepts the
         * config and starts no kits.
         */
        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        /**
         * Activity 名字构造器。
         */
        public Builder pageNameProvider(ActivityPageNamer pageNameProvider) {
            this.pageNameProvider = pageNameProvider;
            return this;
        }

        /**
         * 日志提供者。
         */
        public Builder logImpl(ErrorLogger logImpl) {
            this.logImpl = logImpl;
            return this;
        }

        /**
         * 强制开启监控。【缺省值为false】
         */
        public Builder forceTurnOn(boolean forceTurnOn) {
            this.forceTurnOn = forceTurnOn;
            return this;
        }

        /**
         * 是否打印 debug 日志。【缺省值为false】
         */
        public Builder printDebugLog(boolean printDebugLog) {
            this.printDebugLog = printDebugLog;
            return this;
        }

        /**
         * 是否开启内存泄漏前台分析功能【缺省值为 false，即不开启】
         */
        public Builder analyzeLeakForeground(boolean analyzeLeakForeground) {
            this.analyzeLeakForeground = analyzeLeakForeground;
            return this;
        }

        /**
         * Each call builds a new config from the builder's current values, so one builder can
         * produce several configs.
         */
        public RadarConfig build() {
            return new RadarConfig(this);
        }
    }

    /**
     * Radar.setUserId calls this only with an id that is neither null nor blank.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public String getUserId() {
        return userId;
    }

    public String getChannel() {
        return channel;
    }

    public long getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public Kit[] getKits() {
        return kits;
    }

    public ActivityPageNamer getPageNameProvider() {
        return pageNameProvider;
    }

    public ErrorLogger getLogImpl() {
        return logImpl;
    }

    public boolean isForceTurnOn() {
        return forceTurnOn;
    }

    public boolean isPrintDebugLog() {
        return printDebugLog;
    }

    public boolean isAnalyzeLeakForeground() {
        return analyzeLeakForeground;
    }
}
