package com.selmevia.publisher.common.util.db;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/**
 * The Hibernate session factory of the IIIF task store, built once from hibernate.cfg.xml on the
 * class path, connecting with the datasource.* settings of luna.properties. Sessions are bound
 * to the current thread (current_session_context_class=thread), and getLock serializes the jobs
 * that change tasks.
 */
public class DBUtil {

	private static final Object LOCK = new Object();

	private static SessionFactory sessionFactory = null;

	public static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			Configuration cfg = new Configuration().configure();
			Properties settings = new Properties();
			try (InputStream in = DBUtil.class.getClassLoader().getResourceAsStream("luna.properties")) {
				if (in != null) {
					settings.load(in);
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read luna.properties", e);
			}
			setIfPresent(cfg, "hibernate.connection.driver_class", settings.getProperty("datasource.driver"));
			setIfPresent(cfg, "hibernate.connection.url", settings.getProperty("datasource.url"));
			setIfPresent(cfg, "hibernate.connection.username", settings.getProperty("datasource.username"));
			setIfPresent(cfg, "hibernate.connection.password", settings.getProperty("datasource.password"));
			sessionFactory = cfg.buildSessionFactory();
		}
		return sessionFactory;
	}

	private static void setIfPresent(Configuration cfg, String name, String value) {
		if (value != null) {
			cfg.setProperty(name, value.trim());
		}
	}

	public static Session getCurrentSession() {
		return getSessionFactory().getCurrentSession();
	}

	public static Object getLock() {
		return LOCK;
	}

	/**
	 * Rolls back the current thread's transaction when one is active.
	 */
	public static void rollback() {
		Transaction tx = getCurrentSession().getTransaction();
		if (tx != null && tx.isActive()) {
			tx.rollback();
		}
	}
}
