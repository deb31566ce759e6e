package com.selmevia.insight.web.servlet.theme;

import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.dao.DataAccessException;
import org.springframework.util.CollectionUtils;
import org.springframework.web.servlet.theme.SessionThemeResolver;

/**
 * Picks the theme from the collection properties that apply to this request, and stores those same
 * properties in the session.
 */
public class CollectionThemeResolver extends SessionThemeResolver {

   private InsightFacade insight;

   
   public void setInsight( InsightFacade insight ) {
      this.insight = insight;
   }

   @Override
   public String resolveThemeName( HttpServletRequest request ) {

      ExtendedCollectionProperties ecp = null;
      Media media = null;
      if(ParameterManager.getMediaId(request) != null) {
         try {
            // A data access failure leaves media null, so the collection checks below decide
            // instead.
            media = insight.getMedia( SessionManager.getCredentials( request ), ParameterManager.getMediaId( request));
         }
         catch( DataAccessException e ) {
             // do nothing.
         }    
      }
      // check media object first
      if( media != null && media.getCollection() != null && media.getCollection().getExtendedCollectionProperties() != null ) {
         
         ecp = media.getCollection().getExtendedCollectionProperties();
      }
      // if no media id, check search collections
      else {
         // Reached whenever the media gave no properties, whether or not a media id was sent.
         List<MediaCollection> mediaCollections = SessionManager.getCollectionsInContext( request );
         
         // if only one collection, use theme settings from that collection
         if( !CollectionUtils.isEmpty( mediaCollections ) && mediaCollections.size() == 1 ) {

            if( mediaCollections.get( 0 ) != null ) {
               ecp = mediaCollections.get( 0 ).getExtendedCollectionProperties();
            }
         }
         // if more than one collection, use all collection's theme settings from database (not from session)   
         else if( !CollectionUtils.isEmpty( mediaCollections ) && mediaCollections.size() > 1 ) {

            ecp = insight.getAllCollectionsExtendedCollectionProperties();
         }
      }
      
      // if no ecp, use default theme settings from database (not from session)
      if( ecp == null ) {
         // Also reached when the single collection in context is null or has no properties.
         ecp = insight.getDefaultExtendedCollectionProperties();
      }
      
      // The session always gets the properties the returned theme was taken from.
      SessionManager.setExtendedCollectionProperties( request, ecp );

      return ecp.getTheme();
   }  
}
