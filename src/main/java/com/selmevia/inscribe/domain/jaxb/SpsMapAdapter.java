package com.selmevia.inscribe.domain.jaxb;

import com.selmevia.inscribe.domain.Sps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes a collection's SPS map as a list of sps elements; reading keys each one again by
 * Sps.constructSpsKey, as Collection.addSps does.
 */
public class SpsMapAdapter extends XmlAdapter<SpsMapAdapter.SpsList, HashMap<String, Sps>> {

	public static class SpsList {
		@XmlElement(name = "sps")
		public List<Sps> sps = new ArrayList<Sps>();
	}

	@Override
	public HashMap<String, Sps> unmarshal(SpsList list) {
		if (list == null) {
			return null;
		}
		HashMap<String, Sps> map = new HashMap<String, Sps>();
		for (Sps sps : list.sps) {
			map.put(Sps.constructSpsKey(sps.getSpsNum(), sps.getFormat(), sps.getMediaType(), sps.getResolutionSize()),
					sps);
		}
		return map;
	}

	@Override
	public SpsList marshal(HashMap<String, Sps> map) {
		if (map == null) {
			return null;
		}
		SpsList list = new SpsList();
		list.sps.addAll(map.values());
		return list;
	}
}
