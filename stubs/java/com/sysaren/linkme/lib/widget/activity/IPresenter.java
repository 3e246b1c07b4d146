// Stand-in for the maker's MVP presenter type.
package com.sysaren.linkme.lib.widget.activity;

public interface IPresenter {
}
