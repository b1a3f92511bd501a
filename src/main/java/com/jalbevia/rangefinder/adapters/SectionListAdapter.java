/*
 * Joins several list adapters into one list, with each section shown as a title row followed by
 * its adapter's rows. Every query turns a flat position into a section and an item offset with
 * getSectionIndex. It then answers with the section title, or delegates to the child adapter at
 * that offset minus one. One shared DataSetObserver is registered on every child adapter, so a
 * change in any child is reported as a change of the whole list.
 */
package com.jalbevia.rangefinder.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SectionListAdapter extends BaseAdapter {

	/**
	 * Each section is registered with dataSetObserver while it is in this list.
	 */
	private List<Section> sections = new ArrayList<Section>();
	
	private LayoutInflater inflater;
	private int separatorLayoutId;
	private int separatorTextViewId;
	
	/**
	 * Forwards child change and invalidation events as this adapter's own.
	 */
	private DataSetObserver dataSetObserver;
	
	public SectionListAdapter(Context context, int theSeparatorLayoutId,
			int theSeparatorTextViewId) {
		
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		separatorLayoutId = theSeparatorLayoutId;
		separatorTextViewId = theSeparatorTextViewId;
		
		dataSetObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		};
	}

	/**
	 * Keeps the given list itself rather than a copy; the old sections are unregistered first so
	 * they stop driving this adapter.
	 */
	public void setSections(List<Section> theSections) {
		for (Section aSection : sections) {
	        aSection.getAdapter().unregisterDataSetObserver(dataSetObserver);
	    }
		sections = theSections;
		for (Section aSection : sections) {
	        aSection.getAdapter().registerDataSetObserver(dataSetObserver);
	    }
		notifyDataSetChanged();
	}

	public List<Section> getSections() {
		return sections;
	}

	public void addSection(Section aSection) {
		sections.add(aSection);
		aSection.getAdapter().registerDataSetObserver(dataSetObserver);
		notifyDataSetChanged();
	}

	public void removeSection(Section aSection) {
		sections.remove(aSection);
		aSection.getAdapter().unregisterDataSetObserver(dataSetObserver);
		notifyDataSetChanged();
	}

	/**
	 * One extra row per section for its title, so a section with an empty adapter still takes one
	 * position.
	 */
	private int getSectionCount(Section aSection) {
		return aSection.getAdapter().getCount() + 1;
	}

	/**
	 * Walks the sections, subtracting their sizes. For example, with adapters of 2 and 3 items the
	 * sizes are 3 and 4, so position 4 gives section 1, item 1 (child row 0). A position past the
	 * end yields a sectionPos equal to sections.size(), which the callers treat as no row.
	 */
	private SectionIndex getSectionIndex(int position) {
		int sectionPos = 0, itemPos = 0;
		for (Section aSection : sections) {
			int sectionCount = getSectionCount(aSection);
			if (position < sectionCount) {
				itemPos = position;
				break;
			}
			position -= sectionCount;
			sectionPos++;
		}
		return new SectionIndex(sectionPos, itemPos);
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Section aSection : sections) {
			count += getSectionCount(aSection);
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		
		SectionIndex sectionIndex = getSectionIndex(position);
		int sectionPos = sectionIndex.sectionPosition, itemPos = sectionIndex.itemPosition;
		if (sectionPos >= 0 && sectionPos < sections.size()) {
			Section aSection = sections.get(sectionPos);
			if (itemPos == 0) {
				o = aSection.getTitle();
			} else if (itemPos >= 1 && itemPos < getSectionCount(aSection)) {
				o = aSection.getAdapter().getItem(itemPos - 1);				
			}
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		// The flat position serves as the id, so ids shift when earlier rows change.
		return position;
	}

	private View getSectionTitleView(Section aSection, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Reuse works because all title rows share view type 0, so the list only hands back a
			// separator view here.
			convertView = inflater.inflate(separatorLayoutId, parent, false);
		}
		TextView titleView = (TextView) convertView.findViewById(separatorTextViewId);
		titleView.setText(aSection.getTitle());
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		
		SectionIndex sectionIndex = getSectionIndex(position);
		int sectionPos = sectionIndex.sectionPosition, itemPos = sectionIndex.itemPosition;
		if (sectionPos >= 0 && sectionPos < sections.size()) {
			Section aSection = sections.get(sectionPos);
			if (itemPos == 0) {
				view = getSectionTitleView(aSection, convertView, parent);
			} else if (itemPos >= 1 && itemPos < getSectionCount(aSection)) {
				view = aSection.getAdapter().getView(itemPos - 1, convertView, parent);				
			}
		}
		return view;
	}
	
	@Override 
	public int getViewTypeCount() {
		int count = 1; // 1 title view type
		for (Section aSection : sections) {
			count += aSection.getAdapter().getViewTypeCount();
		}
		return count;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Title rows are type 0. A child row's type is 1, plus the type counts of all earlier
		// sections, plus its child type. For example, with sections having 2 and 1 types, a row of
		// the second section with child type 0 gets 1 + 2 + 0 = 3, inside the count of 4 from
		// getViewTypeCount.
		int itemViewType = 0;
		
		SectionIndex sectionIndex = getSectionIndex(position);
		int sectionPos = sectionIndex.sectionPosition, itemPos = sectionIndex.itemPosition;
		if (sectionPos >= 0 && sectionPos < sections.size()) {
			if (itemPos == 0) {
				itemViewType = itemPos;  
			} else {
				Section section = sections.get(sectionPos);
				if (itemPos >= 1 && itemPos < getSectionCount(section)) {
					int subViewType = section.getAdapter().getItemViewType(itemPos - 1);
					itemViewType = 1 + subViewType;
					// Each section's types follow all the types of the sections before it.
					for (int i = 0; i < sectionPos; i++) {
						itemViewType += sections.get(i).getAdapter().getViewTypeCount();
					}
				}
			}
		}
		return itemViewType;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false; // section title views can't be selected
	}

	@Override
	public boolean isEnabled(int position) {
		boolean enabled = false;
		
		SectionIndex sectionIndex = getSectionIndex(position);
		int sectionPos = sectionIndex.sectionPosition, itemPos = sectionIndex.itemPosition;
		if (sectionPos >= 0 && sectionPos < sections.size()) {
			Section aSection = sections.get(sectionPos);
			// Title rows and positions past the end stay disabled; child rows take the child
			// adapter's answer.
			if (itemPos != 0 && itemPos >= 1 && itemPos < getSectionCount(aSection)) {
				enabled = aSection.getAdapter().isEnabled(itemPos - 1);				
			} 
		}
		return enabled;
	}

	/**
	 * Pairs a title with the adapter for its rows; the adapter is read on every query, not copied.
	 */
	public static class Section {
		private String title;
		private ListAdapter adapter;

		public Section(String theTitle, ListAdapter theAdapter) {
			title = theTitle;
			adapter = theAdapter;
		}

		public void setTitle(String aTitle) {
			title = aTitle;
		}

		public String getTitle() {
			return title;
		}

		public void setAdapter(ListAdapter anAdapter) {
			adapter = anAdapter;
		}

		public ListAdapter getAdapter() {
			return adapter;
		}

	}

	/**
	 * Result of getSectionIndex: itemPosition 0 is the title row, and n >= 1 is child row n - 1.
	 */
	protected class SectionIndex {
		public int sectionPosition, itemPosition;
		public SectionIndex(int aSectionPosition, int anItemPosition) {
			sectionPosition = aSectionPosition;
			itemPosition = anItemPosition;
		}

	}

}
