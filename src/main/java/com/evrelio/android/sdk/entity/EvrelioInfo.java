/*
 * Read-only record of identification values, created only through the nested Builder because the
 * constructor is private. build copies every builder field into a new instance, so later builder
 * calls leave records already built unchanged.
 */
package com.evrelio.android.sdk.entity;

public class EvrelioInfo {
    private String pid = "";
    private String chid = "";
    private String roleCode = "";
    /**
     * These initializers never reach a built object, because the only constructor overwrites every
     * field from the builder. For example, roleName ends up "" from the builder, not "0", when
     * roleName() is never called.
     */
    private String roleName = "0";
    private String areaName = "";
    private String areaCode = "";
    private String promoteID = "";//推广id
    private String appKey = "";//appkey

    private EvrelioInfo(Builder builder) {
        this.pid = builder.pid;
        this.chid = builder.chid;
        this.roleCode = builder.roleCode;
        this.roleName = builder.roleName;
        this.areaName = builder.areaName;
        this.areaCode = builder.areaCode;
        this.promoteID = builder.promoteID;
        this.appKey = builder.appKey;
    }

    public String getPid() {
        return pid;
    }

    public String getChid() {
        return chid;
    }


    public String getRoleCode() {
        return roleCode;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getPromoteID() {
        return promoteID;
    }

    public String getAppKey() {
        return appKey;
    }

    public static class Builder {
        // 必填参数
        private String pid;
        private String chid = "";
        private String roleCode = "";
        private String roleName = "";
        private String areaName = "";
        private String areaCode = "";
        private String promoteID = "";
        private String appKey = "";

        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder promoteID(String promoteID) {
            this.promoteID = promoteID;
            return this;
        }

        public Builder areaCode(String areaCode) {
            this.areaCode = areaCode;
            return this;
        }

        public Builder areaName(String areaName) {
            this.areaName = areaName;
            return this;
        }

        public Builder roleName(String roleName) {
            this.roleName = roleName;
            return this;
        }

        /**
         * Takes pid up front, and pid() can replace it later. pid has no default, so a null passed
         * here stays null in the built record.
         */
        public Builder(String pid) {
            this.pid = pid;
        }

        public Builder pid(String pid) {
            this.pid = pid;
            return this;
        }

        public Builder chid(String chid) {
            this.chid = chid;
            return this;
        }


        /**
         * No other builder method writes roleCode.
         */
        public Builder roleCode(String roleCode) {
            this.roleCode = roleCode;
            return this;
        }

        /**
         * Each call makes a new record from the current builder values, so one builder can produce
         * several records.
         */
        public EvrelioInfo build() {
            return new EvrelioInfo(this);
        }
    }
}
