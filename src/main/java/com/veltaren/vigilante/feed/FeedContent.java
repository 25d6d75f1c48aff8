/*
 * Static in-memory store of loaded feed items, held both as an ordered list and as a map keyed by
 * item id. Every caller shares the same copy of the list, the map and the next-page string. A
 * FeedItem pairs an id string with an Ocorrencia.
 */
package com.veltaren.vigilante.feed;

import com.veltaren.vigilante.model.Ocorrencia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the feed items currently loaded.
 */
public class FeedContent {

	public static String NEXT_PAGE_URI = "";
	/**
	 * The loaded feed items.
	 */
	public static List<FeedItem> ITEMS = new ArrayList<FeedItem>();

	/**
	 * The loaded feed items, by ID.
	 */
	public static Map<String, FeedItem> ITEM_MAP = new HashMap<String, FeedItem>();

	/**
	 * A duplicate id appends a second list entry but replaces the map entry, so the list can end
	 * up longer than the map.
	 */
	public static void addItem(FeedItem item) {
		ITEMS.add(item);
		ITEM_MAP.put(item.id, item);
	}
	
	public static void removeItem(FeedItem item) {
		// Membership is checked by id, but list removal uses FeedItem equality, which is not
		// overridden, so the list entry is removed only if it is this same instance.
		if ( ITEM_MAP.containsKey( item.id ) ) {
			ITEMS.remove(item);
			ITEM_MAP.remove(item.id);
		}
	}

	/**
	 * A feed item wrapping an occurrence.
	 */
	public static class FeedItem {
		public String id;
		public Ocorrencia ocorrencia;

		public Ocorrencia getOcorrencia() {
			return ocorrencia;
		}

		public void setOcorrencia(Ocorrencia ocorrencia) {
			this.ocorrencia = ocorrencia;
		}

		public FeedItem(String id, Ocorrencia ocorrencia) {
			this.id = id;
			this.ocorrencia = ocorrencia;
		}

		public FeedItem(Ocorrencia ocorrencia) {
			// The numeric occurrence id as a decimal string, e.g. 42 becomes "42", matching the
			// key form used by the map.
			this.id = Long.toString(ocorrencia.getId());
			this.ocorrencia = ocorrencia;
		}

		@Override
		public String toString() {
			// Display text: the type name and the address, each followed by a line break.
			return ocorrencia.getTipoObject().getNome() + "\n" + ocorrencia.getAddress() + "\n";
		}
	}
}
