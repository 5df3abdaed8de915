/*
 * Tab host built in code: a vertical container holds the tab strip above a content frame. Each
 * tab's content is looked up by tag in the layouts map, and onTabChanged records the selected tag
 * in currentTab.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.HashMap;

public class TabHostIF extends TabHost implements IBase, TabHost.TabContentFactory, TabHost.OnTabChangeListener {

	public Context context;
	public HashMap<String, View> layouts = new HashMap<String, View>();
	public String currentTab;
	public String options;
	public TabWidget tabWidget;
	public FrameLayout tabContent;
	public LinearLayout container;
	public String label;

	public TabHostIF(Context context, String options) {
		super(context, null);
		IOIOScript mainActivity = (IOIOScript) context;
		this.options = options.toLowerCase();
		this.context = context;
		IOIOScript.setFillLayout(this, this.options, "");
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		tabWidget = new TabWidget(context);
		// TabHost.setup() finds the strip and the content frame by these platform ids, so both
		// must be set and attached before setup runs.
		tabWidget.setId(android.R.id.tabs);
		container.addView(tabWidget, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tabContent = new FrameLayout(context);
		tabContent.setId(android.R.id.tabcontent);
		tabContent.setPadding(0, 4, 0, 0);
		container.addView(tabContent, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(container, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
		setup();
		setOnTabChangedListener(this);
	}

	@Override
	public View createTabContent(String tag) {
		// Returns null when no layout is stored under the tag, so the map entry must exist before
		// a tab with that tag is created.
		return layouts.get(tag);
	}

	/** The layout that holds the content of the named tab. */
	public View getLayout(String name) {
		return layouts.get(name);
	}

	@Override
	public void SetId(String id) {
	}

	@Override
	public void onTabChanged(String tabId) {
		currentTab = tabId;
	}
}
