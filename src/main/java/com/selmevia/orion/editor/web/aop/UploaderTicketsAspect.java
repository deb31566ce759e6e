/*
 * Guards the uploader controllers with tickets. Before each matching method with a request and a
 * response, it reads the ticket from the "ticket" header on GET or from the first "ticket"
 * parameter otherwise, lets URLs ending in "/getPrivateKey" through unchecked, and asks the
 * security service whether the ticket is valid for the caller's remote address. An invalid ticket
 * gets a 403 reply and an exception that keeps the controller method from running. A valid one is
 * resolved to a user, who is stored in the session as the authenticated entity, and the ticket is
 * then removed through the service.
 */
package com.selmevia.orion.editor.web.aop;

import com.selmevia.inscribe.service.UploaderSecurityService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.web.SessionManager;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;

/**
 * The UploaderTicketsAspect class is used to 
 * <p>
 * 1) check if the ticket is valid
 * 2) get the user object under this ticket, and put it into the session
 * 3) remove ticket after use
 * 
 */
@Aspect
public class UploaderTicketsAspect implements Ordered {

	protected final Log logger = LogFactory.getLog(getClass());
	/**
	 * Returned by getOrder so Spring can rank this advice against the other aspects; lower values
	 * take precedence.
	 */
	protected int	order = 0;

	/**
	 * Set by the autowired setter below; each check, lookup and removal goes through it.
	 */
	private UploaderSecurityService	uploaderSecurityService = null;
	private UserService 			userService				= null;
	
	@Before(value = "com.selmevia.orion.editor.web.aop.UploaderPointcutsAspect.inControlHandleLayer()")
	public void uploaderTicketsHandle(JoinPoint jp) throws Exception {
		if (jp.getArgs() == null || jp.getArgs().length < 2
				|| !(jp.getArgs()[0] instanceof HttpServletRequest)
				|| !(jp.getArgs()[1] instanceof HttpServletResponse)) {
			return;
		}
		HttpServletRequest request = (HttpServletRequest) jp.getArgs()[0];
		HttpServletResponse response = (HttpServletResponse) jp.getArgs()[1];

		// Stays "" for a non-GET request that carries no ticket parameter.
		String ticket = "";
		if (request.getMethod().equalsIgnoreCase("get"))
		{
			ticket = request.getHeader("ticket");
		}
		else // handles post
		{
			Map<String, String[]> paramMap = request.getParameterMap();
			String[] tickets = paramMap.get("ticket");

	        if (tickets !=null && tickets.length > 0){
	            ticket = tickets[0];
	        }
		}
		
		// skip emedia get private key calls
		if (StringUtils.endsWith(request.getRequestURL().toString(), "/getPrivateKey")) {
			// This exemption comes before validation, so such calls neither need a ticket nor have
			// one removed.
			return;
		}

		if (!uploaderSecurityService.isTicketValid(ticket, null, request.getRemoteAddr()))
		{
			// Status, header and body are written first because the exception thrown from this
			// before-advice stops the controller method from producing any reply.
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			response.setHeader("LunaStatus", "Invalid Ticket!");
			PrintWriter out = response.getWriter();
			out.println("Invalid request.");
			throw new Exception("Invalid Ticket!");
		}

		User user = null;
		// Lookup failures are logged and swallowed, so the request goes on without an
		// authenticated user in the session; a null user is not stored either, and the ticket is
		// removed below in both cases.
		try {
			String username = uploaderSecurityService.getUsername(ticket, null, request.getRemoteAddr());
			user = userService.getUser(username);
			if(user !=null) {
				SessionManager.setAuthenticatedEntity(request, user);
			}
		} catch (Exception e) {
			logger.error("Getting user detail failed ", e);
		}
		// remove the ticket after use
		uploaderSecurityService.removeTicket(ticket, null, request.getRemoteAddr());
	}


	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Autowired
	public void setUploaderSecurityService(UploaderSecurityService uploaderSecurityService) {
		this.uploaderSecurityService = uploaderSecurityService;
	}

	@Autowired
    public void setUserService(UserService userService) {
        this.userService = userService;
    }

}
