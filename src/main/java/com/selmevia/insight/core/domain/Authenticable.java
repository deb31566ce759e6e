/*
 * Declares the accessors shared by authenticable types: an id, the id and object of its
 * credentials, its default collection ids and collections, all its media collections, and a
 * minimal client side flag; implementers decide how the credentials id and object stay in step.
 */
package com.selmevia.insight.core.domain;

import java.util.ArrayList;

public interface Authenticable {

	public int getId();

	public void setId(int id);

	public int getCredentialsId();

	public void setCredentialsId(int credentialsId);

	public Credentials getCredentials();

	public void setCredentials(Credentials credentials);

	public ArrayList getDefaultCollectionIds();

	public void setDefaultCollectionIds(ArrayList defaultCollectionIds);

	public ArrayList<MediaCollection> getDefaultMediaCollections();

	public void setDefaultMediaCollections(ArrayList<MediaCollection> defaultMediaCollections);

	public ArrayList<MediaCollection> getMediaCollections();

	public void setMediaCollections(ArrayList<MediaCollection> mediaCollections);

	public boolean isMinimalClientSide();
	
	public void setMinimalClientSide(boolean minimalClientSide);
}
