package com.sysaren.linkme.app.w.model;

/**
 * What a button of the security test page does; the page keeps it in the button's tag.
 */
public enum SecurityButtonType {
    BTN_TEST_STOP,
    BTN_TEST_RETRY,
    BTN_TEST_FEEDBACK,
    BTN_TEST_SURF_INTERNET,
    BTN_TEST_RECONNECT
}
