/*
 * Extracts the numeric credentials id from a subject's principals, returning -1 when the subject
 * is null or its principals are not a CredentialsPrincipalCollection.
 */
package com.selmevia.security.util;

import com.selmevia.security.CredentialsPrincipalCollection;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;

public class SubjectUtils {

	public static int getCredentialsId(Subject sbj) {
		
		if (sbj != null) {
			PrincipalCollection pc = sbj.getPrincipals();
						
			if (pc instanceof CredentialsPrincipalCollection) {
				CredentialsPrincipalCollection cpc = (CredentialsPrincipalCollection) pc;
				return cpc.getCredentialsId();
			}
		}
		
		return -1;
	}
	
	
}
