/*
 * Serves a growing JSON array of feed items to a list view, inflating rows from itemLayout and
 * leaving the binding of row views to subclasses through createViewHolder and fillViewFromJson.
 * Nothing shows until addItems is called: the first array becomes the backing store and later
 * arrays are appended to it. Episodes for a position are resolved through ItemUtil.getEpisode,
 * which prefers the stored row. With a header set, episode and JSON lookups shift the position
 * down by one.
 */
package com.google.android.apps.listen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapt a JSON array of episodes to Episode format. 
 * Subclasses implement createViewHolder and fillViewFromJson.
 */
public  abstract class JsonEpisodeAdapter extends BaseAdapter 
	implements EpisodeAdapter {
	private LayoutInflater inflater;
	protected Context context;
	int itemLayout;
	private boolean hasHeader = false;

	/**
	 * Holds every holder created in getView and is returned by getViewHolders. Recycled views
	 * reuse their holder, so the list grows only when a view is newly inflated.
	 */
	LinkedList<ViewHolder> itemViews;
	private JSONArray feedItems;
	
	public JsonEpisodeAdapter(Context context, int itemLayout) {
		inflater = LayoutInflater.from(context); 
		this.context = context;
		this.itemLayout = itemLayout;
		itemViews = new LinkedList<ViewHolder>();
	}
	
	public void setHasHeader(boolean aHasHeader) {
		hasHeader = aHasHeader;
	}
	protected JSONArray getFeedItems() {
		return feedItems;
	}
	protected String getFeedItemString(int position, String key) {
		JSONObject item = getFeedItemJson(position);
		String result = null;
		if (item != null) {
			try {
				result = item.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * optJSONObject returns null for indexes outside the array, including -1 when a header takes
	 * position 0.
	 */
	protected JSONObject getFeedItemJson(int position) {
		int dataPosition = position;
		if (hasHeader) {
			dataPosition--;
		}
		return feedItems.optJSONObject(dataPosition);
	}
	/**
	 * A JSONException, such as an index outside the array, is printed and null is returned.
	 */
	public Episode getEpisode(Context aContext, int position) {
		int dataPosition = position;
		if (hasHeader) {
			dataPosition--;
		}
		Episode result = null;
		try {
			result = createEpisodeFromJson(aContext, feedItems.getJSONObject(dataPosition));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	public Episode createEpisodeFromJson (Context aContext, JSONObject feedItem) {
		return ItemUtil.getEpisode(aContext, feedItem);
	}
	/**
	 * Both return the position itself, so items have no separate objects or stable ids.
	 */
	public Object getItem(int index) {
		return index;
	}
	public long getItemId(int index) {
		return index;
	}
	public int getCount() {
		return feedItems == null ? 0 : feedItems.length();
	}

	protected abstract ViewHolder createViewHolder(View container);

	protected abstract void fillViewFromJson(ViewHolder holder, JSONObject feedItem) throws JSONException;

	/**
	 * The first array is stored as given, so later appends also extend the caller's array. Returns
	 * the number of items passed in, or 0 on a JSONException; items copied before the error stay.
	 */
	public int addItems(JSONArray items) {
		try {
			if (feedItems == null) {
				feedItems = items;
			} else {
				for (int i=0; i < items.length(); i++) {
					feedItems.put(items.get(i));
				}
			}
			return items.length();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	@Override
	public View getView(int position, View old, ViewGroup parent) {
		ViewHolder holder;

		if (old == null) {
			old = inflater.inflate(itemLayout, parent, false);
			holder = createViewHolder(old);
			itemViews.add(holder);
			old.setTag(holder);
		} else {
			holder = (ViewHolder) old.getTag();
			// A recycled view whose holder already shows this position is returned as it is,
			// skipping fillViewFromJson.
			if (position == holder.position) {
				return old;
			}
		}
		
		holder.position = position;
		try {
			JSONObject feedItem = (JSONObject) feedItems.get(position);
			fillViewFromJson(holder, feedItem);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return old;
	}

	public LinkedList<ViewHolder> getViewHolders() {
		return itemViews;
	}
}
