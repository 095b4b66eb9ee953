package com.dalrolor.wxapi;

import com.umeng.socialize.weixin.c.a_2;

/**
 * Description: 微信回调页面
 */
public class WXEntryActivity extends a_2 {
}
