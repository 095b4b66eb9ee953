package com.dalrolor.entities;

/**
 * The message category list reply as one value.
 */
public class MessageResult {
}
