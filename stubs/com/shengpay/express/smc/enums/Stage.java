// Plain stand-in for the quick-pay SDK's environment enum (com.shengpay.express.smc); not the real SDK.
package com.shengpay.express.smc.enums;

public enum Stage {
    PROD
}
