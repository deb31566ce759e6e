/*
 * Wraps the SolrJ servers behind one retrying entry point: each request method builds a SolrCall
 * and hands it, with the server chosen by searchServer or updateServer, to execute, which calls
 * login and then runs the call. The id and field queries build a SolrQuery and go through
 * query(SolrQuery), so they share its routing and retries. The authenticated flag is shared by
 * login, processException and setAuthenticated. init reads solrServerUrls, so the setters must run
 * before it.
 */
package com.selmevia.publisher.common.solr;

import com.selmevia.publisher.common.http.PublisherLogin;

import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.impl.LBHttpSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;

/**
 * Talks to one Solr core. Searches go to the load-balanced servers when set, else to the
 * commons server; updates go to the indexing server when set, else to the commons server. Each
 * request is tried up to retry times. When a login URL is set, the adapter logs in there before
 * its first request and again after setAuthenticated(false); a failed login is only logged, the
 * requests themselves authenticate with the HTTP client's Basic credentials.
 */
public class PublisherSolrServerAdapter implements SolrServerAdapter {

	protected final Log logger = LogFactory.getLog(getClass());

	protected String username;
	protected String password;
	protected String loginUrl;
	protected String shards;
	protected String[] solrServerUrls;
	/**
	 * Zero or less sends updates without a commitWithin time; a positive value such as 5000 asks
	 * Solr to make them visible within five seconds.
	 */
	protected int commitWithinMilli = -1;
	/**
	 * The number of tries per request; execute treats zero or a negative value as one.
	 */
	protected int retry = 1;
	/**
	 * Stays true even after a failed login; only processException and setAuthenticated(false) make
	 * it false.
	 */
	protected boolean authenticated = false;

	protected HttpSolrServer commonsHttpSolrServer;
	protected HttpSolrServer indexingSolrServer;
	protected LBHttpSolrServer lBSearchSolrServer;

	/**
	 * One request against the given server; execute may call it several times, so it has to be
	 * repeatable.
	 */
	protected interface SolrCall<T> {
		T call(SolrServer server) throws Exception;
	}

	public void init() throws Exception {
		// A single URL gives nothing to balance, so searches then use the commons server; an
		// injected load-balanced server is kept.
		if (lBSearchSolrServer == null && solrServerUrls != null && solrServerUrls.length > 1) {
			lBSearchSolrServer = new LBHttpSolrServer(solrServerUrls);
		}
		logger.info("init(): solr = " + (commonsHttpSolrServer == null ? null : commonsHttpSolrServer.getBaseURL())
				+ ", shards = " + shards);
		// Logging in here means the first request does not have to; without a login URL this does
		// nothing.
		login();
	}

	protected synchronized void login() {
		if (authenticated || StringUtils.isBlank(loginUrl)) {
			return;
		}
		// tried once per setAuthenticated(false)
		authenticated = true;
		if (!new PublisherLogin(loginUrl, new HttpClient()).login(username, password)) {
			logger.warn("login(): could not log in at " + loginUrl);
		}
	}

	protected SolrServer searchServer() {
		return lBSearchSolrServer != null ? lBSearchSolrServer : commonsHttpSolrServer;
	}

	protected SolrServer updateServer() {
		return indexingSolrServer != null ? indexingSolrServer : commonsHttpSolrServer;
	}

	protected <T> T execute(SolrServer server, SolrCall<T> call) {
		login();
		Exception last = null;
		// Math.max keeps at least one try: retry 3 gives tries 1, 2 and 3 with a warning after
		// each failure, and retry 0 gives one try.
		for (int i = 0; i < Math.max(1, retry); i++) {
			try {
				// A success returns at once, so no further tries are made and authenticated is
				// left as it was.
				return call.call(server);
			} catch (Exception e) {
				last = e;
				logger.warn("Solr request failed (try " + (i + 1) + "): " + e.getMessage());
			}
		}
		// Only the last failure is reported; it clears authenticated, so the next request logs in
		// again first.
		processException(last);
		throw new RuntimeException(last);
	}

	/**
	 * Logs the failure and makes the next request log in again.
	 */
	public void processException(Exception e) {
		logger.error("Solr: " + (e == null ? null : e.getMessage()), e);
		authenticated = false;
	}

	@Override
	public QueryResponse query(final SolrQuery query) {
		return execute(searchServer(), new SolrCall<QueryResponse>() {
			public QueryResponse call(SolrServer server) throws Exception {
				return server.query(query);
			}
		});
	}

	@Override
	public SolrDocumentList query(String[] ids, int offset, int rows) {
		// An empty array would build the query "id:)", so an empty list is returned without
		// contacting Solr.
		if (ids.length == 0) {
			return new SolrDocumentList();
		}
		StringBuilder q = new StringBuilder();
		for (String id : ids) {
			// Each id is escaped, quoted and ORed with the others: ids "a b" and "c" give id:("a\
			// b" OR "c").
			q.append(q.length() == 0 ? "id:(" : " OR ").append('"').append(ClientUtils.escapeQueryChars(id)).append('"');
		}
		q.append(')');
		SolrQuery query = new SolrQuery(q.toString());
		// A negative offset becomes 0; rows is passed on as given.
		query.setStart(Math.max(0, offset));
		query.setRows(rows);
		// Id lookups span the shards whenever they are set, while the field query needs
		// containsPublic for this.
		if (StringUtils.isNotBlank(shards)) {
			query.set("shards", shards);
		}
		return query(query).getResults();
	}

	@Override
	public SolrDocumentList query(String q, String filterQuery, List<String> fields, List<String> sortFields,
			boolean reverse, int offset, int rows, boolean containsPublic) {
		// A blank query matches every document, so the filter query alone can narrow the results.
		SolrQuery query = new SolrQuery(StringUtils.isBlank(q) ? "*:*" : q);
		if (StringUtils.isNotBlank(filterQuery)) {
			query.addFilterQuery(filterQuery);
		}
		if (fields != null) {
			for (String f : fields) {
				query.addField(f);
			}
		}
		if (sortFields != null) {
			for (String s : sortFields) {
				// Every sort field gets the same direction, and the list order sets their
				// priority.
				query.addSort(s, reverse ? SolrQuery.ORDER.desc : SolrQuery.ORDER.asc);
			}
		}
		query.setStart(Math.max(0, offset));
		query.setRows(rows);
		if (containsPublic && StringUtils.isNotBlank(shards)) {
			query.set("shards", shards);
		}
		return query(query).getResults();
	}

	public UpdateResponse add(final SolrInputDocument doc) {
		return execute(updateServer(), new SolrCall<UpdateResponse>() {
			public UpdateResponse call(SolrServer server) throws Exception {
				// batchAdd, deleteById and deleteByQuery make the same commitWithin choice.
				return commitWithinMilli > 0 ? server.add(doc, commitWithinMilli) : server.add(doc);
			}
		});
	}

	public UpdateResponse batchAdd(final List<SolrInputDocument> docs) {
		return execute(updateServer(), new SolrCall<UpdateResponse>() {
			public UpdateResponse call(SolrServer server) throws Exception {
				return commitWithinMilli > 0 ? server.add(docs, commitWithinMilli) : server.add(docs);
			}
		});
	}

	@Override
	public UpdateResponse deleteById(final List<String> ids) {
		return execute(updateServer(), new SolrCall<UpdateResponse>() {
			public UpdateResponse call(SolrServer server) throws Exception {
				return commitWithinMilli > 0 ? server.deleteById(ids, commitWithinMilli) : server.deleteById(ids);
			}
		});
	}

	public UpdateResponse deleteByQuery(final String query) {
		return execute(updateServer(), new SolrCall<UpdateResponse>() {
			public UpdateResponse call(SolrServer server) throws Exception {
				return commitWithinMilli > 0 ? server.deleteByQuery(query, commitWithinMilli) : server.deleteByQuery(query);
			}
		});
	}

	public UpdateResponse commit() {
		return execute(updateServer(), new SolrCall<UpdateResponse>() {
			public UpdateResponse call(SolrServer server) throws Exception {
				return server.commit();
			}
		});
	}

	@Override
	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public void setShards(String shards) {
		this.shards = shards;
	}

	public void setSolrServerUrls(String[] solrServerUrls) {
		this.solrServerUrls = solrServerUrls;
	}

	public void setCommitWithinMilli(int commitWithinMilli) {
		this.commitWithinMilli = commitWithinMilli;
	}

	public void setRetry(int retry) {
		this.retry = retry;
	}

	public void setCommonsHttpSolrServer(HttpSolrServer server) {
		this.commonsHttpSolrServer = server;
	}

	public void setIndexingSolrServer(HttpSolrServer server) {
		this.indexingSolrServer = server;
	}

	/**
	 * Setting this before init keeps init from building a server of its own from solrServerUrls.
	 */
	public void setlBSearchSolrServer(LBHttpSolrServer server) {
		this.lBSearchSolrServer = server;
	}
}
