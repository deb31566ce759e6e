package com.selmevia.inscribe.domain.jaxb;

import java.time.LocalDateTime;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes a LocalDateTime as ISO-8601 text (2024-05-01T10:15:30) and reads it back.
 */
public class LocalDateTimeAdapter extends XmlAdapter<String, LocalDateTime> {

	@Override
	public LocalDateTime unmarshal(String text) {
		return text == null || text.isEmpty() ? null : LocalDateTime.parse(text);
	}

	@Override
	public String marshal(LocalDateTime value) {
		return value == null ? null : value.toString();
	}
}
