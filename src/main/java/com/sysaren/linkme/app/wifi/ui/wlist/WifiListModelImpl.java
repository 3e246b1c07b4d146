/*
 * An empty implementation of WifiListContract.Model that adds nothing to IModel.
 */
package com.sysaren.linkme.app.wifi.ui.wlist;

public class WifiListModelImpl implements WifiListContract.Model {
}
