package com.selmevia.insight.core.domain;

import com.selmevia.inscribe.domain.PublishEntity;

import java.util.List;

/**
 * One page of the library server's publish activity: the entities, their total count and the
 * number of the last page.
 */
public class ActivityResult {
	private List<PublishEntity> entities;
	private int total;
	private int lastPageNumber;

	public List<PublishEntity> getEntities() {
		return entities;
	}

	public void setEntities(List<PublishEntity> entities) {
		this.entities = entities;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getLastPageNumber() {
		return lastPageNumber;
	}

	public void setLastPageNumber(int lastPageNumber) {
		this.lastPageNumber = lastPageNumber;
	}
}
