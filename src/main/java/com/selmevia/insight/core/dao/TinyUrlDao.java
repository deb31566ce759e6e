package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.TinyUrl;

public interface TinyUrlDao {

	/**
	 * Both lookups take a String, so passing a token here instead of a url still compiles.
	 */
	public TinyUrl getTinyUrl(String url);

	public TinyUrl getToken(String token);

	public void saveTinyUrl(TinyUrl tinyUrl);

	public void deleteTinyUrl(TinyUrl tinyUrl);

	public boolean isTokenAvailable(String token);

}
