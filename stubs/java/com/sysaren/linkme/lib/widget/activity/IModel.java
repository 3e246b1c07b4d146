// Stand-in for the maker's MVP model type: where a presenter gets its data.
package com.sysaren.linkme.lib.widget.activity;

public interface IModel {
}
