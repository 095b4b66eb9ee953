// Stand-in for the Umeng social sign-in SDK (com.umeng.socialize); no sign-in service can be reached here.
package com.umeng.socialize.bean;

/**
 * The platforms the app offers sign-in with.
 */
public enum h {
    QQ,
    WEIXIN,
    SINA
}
