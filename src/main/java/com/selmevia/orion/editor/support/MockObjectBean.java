/*
 * Holds only a private static log4j logger and no other members.
 */
package com.selmevia.orion.editor.support;

import org.apache.log4j.Logger;

public class MockObjectBean {

	private static final Logger logger = Logger.getLogger(MockObjectBean.class);
	
}
