/*
 * Callback notified when a media batch changes, with the acting user and the affected media
 * identifiers.
 */
package com.selmevia.inscribe.domain;

import com.selmevia.insight.core.domain.User;

import java.util.List;

public interface BatchChangeListener {
	
	public void onBatchChanged(MediaBatch mediaBatch, User user, List<String> affectedMedia, boolean isPresentationTabChange);
}
