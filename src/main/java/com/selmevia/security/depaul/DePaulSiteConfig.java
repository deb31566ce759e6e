package com.selmevia.security.depaul;

import com.selmevia.insight.core.dao.jdbc.JdbcAuthenticationDao;
import com.selmevia.insight.core.domain.authenticators.Authenticator;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.depaul.core.domain.authenticators.DePaulAuthenticator;
import com.selmevia.insight.depaul.web.servlet.DePaulAuthenticationInterceptor;
import com.selmevia.insight.depaul.xml.DePaulAuthBuilder;
import com.selmevia.insight.web.servlet.AuthenicationInterceptor;
import com.selmevia.security.depaul.server.realm.DePaulWebServiceRealm;
import com.selmevia.security.server.realm.WebServiceRealm;

import java.util.Arrays;

import javax.sql.DataSource;

import org.apache.shiro.cache.ehcache.EhCacheManager;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Example of the host's part of the DePaul sign-in plug-in. A site that signs its viewer users in
 * through DePaul lists this class after the viewer's own in the luna servlet's
 * contextConfigLocation (web.xml):
 * "com.selmevia.insight.web.config.AppConfig com.selmevia.security.depaul.DePaulSiteConfig".
 * Its beans then replace the viewer's beans of the same names (authenticationInterceptor,
 * lunaServerRealm), and the DePaul authenticator takes the place of the viewer's authenticators.
 * The class lies outside the packages the viewer scans, so the viewer's own start leaves it out.
 * The depaul.* settings (luna.properties) point at DePaul's services; the defaults are the
 * plug-in's own.
 */
@Configuration
public class DePaulSiteConfig implements WebMvcConfigurer {

    @Value("${depaul.tokenServiceUrl:https://sso.example/validate.ashx}")
    private String tokenServiceUrl;
    @Value("${depaul.loginUrl:https://sso.example/LunaLogin}")
    private String loginUrl;
    @Value("${depaul.logoutRedirectUrl:https://login.example/cas/logout?url=http://library.example/Find/DigiCollections.aspx}")
    private String logoutRedirectUrl;

    @Bean
    public AuthenicationInterceptor authenticationInterceptor() {
        DePaulAuthenticationInterceptor interceptor = new DePaulAuthenticationInterceptor();
        interceptor.setDePaulLoginUrl(loginUrl);
        interceptor.setLunaLogoutRedirectUrl(logoutRedirectUrl);
        return interceptor;
    }

    /**
     * The viewer's chain leaves /logout out of the authentication interceptor; the DePaul one must
     * see it, to end the sign-in at DePaul's CAS as well.
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(authenticationInterceptor()).addPathPatterns("/logout");
    }

    @Bean
    public WebServiceRealm lunaServerRealm(DataSource dataSource, @Qualifier("insightBase") InsightFacade insightBase,
            EhCacheManager ssoCacheManager) {
        DePaulWebServiceRealm realm = new DePaulWebServiceRealm();
        realm.setDataSource(dataSource);
        realm.setCacheManager(ssoCacheManager);
        realm.setInsight(insightBase);
        realm.setdePaulTokenServiceUrl(tokenServiceUrl);
        realm.setAuthBuilder(new DePaulAuthBuilder());
        return realm;
    }

    @Bean
    public DePaulAuthenticator dePaulAuthenticator(JdbcAuthenticationDao authenticationDao) {
        DePaulAuthenticator authenticator = new DePaulAuthenticator();
        authenticator.setDePaulTokenServiceUrl(tokenServiceUrl);
        authenticationDao.setAuthenticators(Arrays.<Authenticator>asList(authenticator));
        return authenticator;
    }
}
