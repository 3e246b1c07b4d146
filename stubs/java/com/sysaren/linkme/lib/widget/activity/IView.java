// Stand-in for the maker's MVP view type: what a presenter drives (a page).
package com.sysaren.linkme.lib.widget.activity;

public interface IView {
}
