/*
 * Stores bookmark entries, each one a Hashtable, by turning the whole list into one JSON string
 * with Gson. Every change loads the full list, edits it in memory and saves all of it back with
 * commit. Lookups and removals first pass the given entry through stored(), so its values have the
 * types Gson restores. That lets equality match entries that were saved with other number types.
 */
package eclipse.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Keeps a list of Hashtables as one JSON string under KEY_NAME, in the preference file PREFS_NAME
 * of this Bookmark.
 */
public class Bookmark {
	public String PREFS_NAME;
	/**
	 * Static, so it is shared by every instance; instances differ only in their preference file.
	 */
	public static String KEY_NAME = "Bookmark";

	public Bookmark(String name) {
		PREFS_NAME = name;
	}

	/**
	 * commit writes synchronously and replaces the previous list entirely.
	 */
	public void save(Context context, List<Hashtable> favorites) {
		SharedPreferences settings;
		SharedPreferences.Editor editor;

		settings = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
		editor = settings.edit();

		Gson gson = new Gson();
		String jsonFavorites = gson.toJson(favorites);
		editor.putString(KEY_NAME, jsonFavorites);

		editor.commit();
	}

	/**
	 * Always returns a mutable ArrayList. A missing key or JSON that cannot be parsed gives an
	 * empty list.
	 */
	public ArrayList<Hashtable> load(Context context) {

		List<Hashtable> favorites;
		SharedPreferences settings;
		settings = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);

		if (settings.contains(KEY_NAME)) {
			String jsonFavorites = settings.getString(KEY_NAME, null);
			Gson gson = new Gson();
			try {
				// Gson restores values with its default types, e.g. numbers as Double, so the
				// methods below compare an entry in its stored form (see stored).
				Hashtable[] favoriteItems = gson.fromJson(jsonFavorites, Hashtable[].class);
				favorites = Arrays.asList(favoriteItems);
				// Arrays.asList is fixed-size, so it is copied to let callers add and remove.
				favorites = new ArrayList(favorites);
			} catch (Exception ex) {
				// Stored data could not be parsed
				favorites = new ArrayList();
			}
		} else {
			// Don't have sharepreference key yet
			favorites = new ArrayList();
		}

		return (ArrayList<Hashtable>) favorites;
	}

	/**
	 * Duplicates are allowed, and the entry is added at the end.
	 */
	public void add(Context context, Hashtable ht) {
		List<Hashtable> favorites = load(context);
		favorites.add(ht);
		save(context, favorites);
	}

	// ht as load gives it back, e.g. an Integer 1 as 1.0
	private Hashtable stored(Hashtable ht) {
		Gson gson = new Gson();
		return gson.fromJson(gson.toJson(ht), Hashtable.class);
	}

	public void remove(Context context, Hashtable ht) {
		ArrayList<Hashtable> favorites = load(context);
		if (favorites != null) {
			// Only the first equal entry is removed. Hashtable equality needs every pair to match,
			// unlike find.
			favorites.remove(stored(ht));
			save(context, favorites);
		}
	}

	/**
	 * An out-of-range index throws from ArrayList.remove, and nothing is saved.
	 */
	public void remove(Context context, int index) {
		ArrayList<Hashtable> favorites = load(context);
		if (favorites != null) {
			favorites.remove(index);
			save(context, favorites);
		}
	}

	/**
	 * Each element loads and saves the list separately. Elements other than maps are skipped, and
	 * a HashMap holding a null key or value throws when copied into the Hashtable.
	 */
	public void remove(Context context, ArrayList selectedList) {
		for (int i = 0; i < selectedList.size(); i++) {
			Object obj = selectedList.get(i);
			if (obj instanceof Hashtable) {
				remove(context, (Hashtable) obj);
			} else if (obj instanceof HashMap) {
				Hashtable ht = new Hashtable();
				ht.putAll((HashMap) obj);
				remove(context, ht);
			}
		}
	}

	public void remove(Context context, String key, String value) {
		ArrayList<Hashtable> favorites = load(context);
		if (favorites != null) {

			// The i-- makes the loop look at index i again after the list shifts. For example,
			// with matches at 1 and 2, both are removed. Values are compared as strings, so
			// restored numbers (Double) never match.
			for (int i = 0; i < favorites.size(); i++) {
				Hashtable ht = favorites.get(i);
				if (value.equals(ht.get(key))) {
					favorites.remove(i);
					i--;
				}
			}

			save(context, favorites);
		}
	}

	/**
	 * Each element is cast to String, so any other type throws ClassCastException.
	 */
	public void remove(Context context, String key, ArrayList selectedList) {
		for (int i = 0; i < selectedList.size(); i++) {
			remove(context, key, (String) selectedList.get(i));
		}
	}

	public boolean contains(Context context, Hashtable ht) {
		ArrayList<Hashtable> favorites = load(context);
		if (favorites != null) {
			// Same rule as remove: the whole entry must match, after the same number-type
			// conversion.
			return favorites.contains(stored(ht));
		}

		return false;
	}

	// Returns the index of the first entry matching all key/value pairs of ht, or -1
	public int find(Context context, Hashtable ht) {
		ArrayList<Hashtable> favorites = load(context);
		ht = stored(ht);
		for (int i = 0; i < favorites.size(); i++) {
			Hashtable temp = favorites.get(i);
			int count = 0;
			// An empty ht gives top 0 and count 0, so it matches index 0 of any non-empty list.
			int top = ht.size();
			Set set = ht.keySet();

			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				Object tempValue = temp.get(key);
				Object value = ht.get(key);

				// Keys not present in temp give null and do not count, so the entry fails unless
				// every pair of ht is found.
				if (value.equals(tempValue)) {
					count++;
				}
			}

			if (top == count) {
				return i;
			}
		}

		return -1;
	}
}
