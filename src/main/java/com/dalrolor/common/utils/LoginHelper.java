package com.dalrolor.common.utils;

/**
 * Third-party login listener handed to SocialLoginHelper.login by the login and register screens.
 */
public class LoginHelper {
}
