/*
 * Spring view that writes one model object as JSON, optionally wrapped as JSONP.
 * renderMergedOutputModel takes the object from fetchObject and a recursion limit from
 * getMaximumRecursion, both hooks that subclasses can override. It converts the object with
 * JsonUtils, leaving out summaryFieldValues for Media, and prints it. When the request has a
 * callback parameter, the JSON goes under a "data" member of an object, and the whole object is
 * passed to the sanitized callback name. A "meta" member comes first when the model holds both a
 * meta map and a collections list.
 */
package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.JsonUtils;
import com.selmevia.insight.core.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONEntity;
import org.json.JSONObject;
import org.springframework.web.servlet.view.AbstractView;

public class JsonView extends AbstractView {

   LogUtils log = new LogUtils( JsonView.class );

   /**
    * Property names left out when the rendered object is a Media; passed as the skip list to
    * JsonUtils.constrcutJsonObject.
    */
   public static final String[] MEDIA_SKIP_PROPERTIES = new String[] { "summaryFieldValues" };

   /**
    * Model key read by getMaximumRecursion; its value may be a Boolean or an Integer.
    */
   public static final String CONSTRCUT_WITH_RECURSION = "recurse";

   public static final String OBJECT_TO_CONVERT = "object";

   public static final String OBJECTS_TO_CONVERT = "objects";

   public static final String META = "meta";

   public static final String COLLECTIONS = "collections";

   /**
    * Create a basic JSON View with "text/javascript; charset=UTF-8" Content
    * Type;
    */
   public JsonView() {
      setContentType( "text/javascript; charset=UTF-8" );
   }

   @SuppressWarnings({ "unchecked", "null" })
   @Override
   protected void renderMergedOutputModel( Map model, HttpServletRequest request, HttpServletResponse response )
         throws Exception {

      Object obj = fetchObject( model, request, response );
      ServletOutputStream out = response.getOutputStream();

      try {
         response.setContentType( getContentType() );

         String[] skipProperties = null;

         if( obj instanceof Media ) {
            skipProperties = MEDIA_SKIP_PROPERTIES;
         }

         // The object is converted once, up front; the callback branches below only add text
         // around this result.
         JSONEntity jsonObject = JsonUtils.constrcutJsonObject( obj, getMaximumRecursion( model, request, response ), true, skipProperties );

         if( obj instanceof ArrayList ) {

            ArrayList list = ( ArrayList ) obj;

         }

         // With a callback the body becomes callback(\n{..., "data":<json>}); without one the bare
         // JSON is written. Both if blocks test the same parameter, so the opening and closing
         // text stay paired.
         if( request.getParameter( "callback" ) != null ) {

            // only identifier characters are allowed in the JSONP callback name
            out.print( request.getParameter( "callback" ).replaceAll( "[^\\w$.]", "" ) + "(\n" );

            Object metaObject = model.get( META );
            Object collectionsObject = model.get( COLLECTIONS );
            // Meta is added only when it is a HashMap and the collections entry is a List;
            // otherwise the wrapper object starts with a bare brace.
            if( metaObject instanceof HashMap && collectionsObject instanceof List<?> ) {

               List<MediaCollection> list = ( List<MediaCollection> ) collectionsObject;

               JSONObject meta = new JSONObject( ( HashMap ) metaObject );
               JSONArray collections = new JSONArray();

               for( MediaCollection mc : list ) {

                  JSONObject col = new JSONObject();
                  col.put( "name", mc.getCollectionName() );
                  // Composite id joined by tildes: institution 3, collection 7 and unique id 12
                  // give "3~7~12".
                  col.put( "id", mc.getInstitutionId() + "~" + mc.getCollectionId() + "~" + mc.getUniqueCollectionId() );
                  col.put( "totalMediaCount", mc.getTotalMediaCount() );
                  col.put( "type", mc.getCollectionType() );
                  collections.put( col );
               }

               meta.put( "collections", collections );

               JSONObject container = new JSONObject();
               container.put( "meta", meta );

               // drop the closing brace so the data member can be appended
               String tmp = container.toString();
               // For example {"meta":{"a":1}} becomes {"meta":{"a":1}, and the ", " printed next
               // lets "data" continue the same object.
               tmp = tmp.substring( 0, tmp.lastIndexOf( "}" ) );
               out.print( tmp + ", " );
            }
            else {
               out.print( "{" );
            }

            out.print( "\"data\":" );
         }

         out.print( jsonObject.toString() );

         if( request.getParameter( "callback" ) != null ) {
            // Closes both the wrapper object and the callback's parenthesis.
            out.print( "});" );
         }

      }

      finally {
         out.flush();
      }
   }

   /**
    * Returns -1 unless the model sets the "recurse" key. Boolean.TRUE gives 0, any other Boolean
    * keeps -1, and an Integer is passed through as is, so 3 gives 3; other types are ignored.
    */
   protected int getMaximumRecursion( Map model, HttpServletRequest request, HttpServletResponse response ) {

      int maxRecursion = -1;

      Object recurse = model.get( CONSTRCUT_WITH_RECURSION );

      if( recurse instanceof Boolean ) {

         if( recurse == Boolean.TRUE ) {

            maxRecursion = 0;
         }
      }
      else if( recurse instanceof Integer ) {

         maxRecursion = ( ( Integer ) recurse ).intValue();
      }

      return maxRecursion;
   }

   /**
    * Hook for subclasses to choose what is rendered; by default it is the model's "object" entry,
    * which may be null.
    */
   protected Object fetchObject( Map model, HttpServletRequest request, HttpServletResponse response ) {

      Object obj = model.get( OBJECT_TO_CONVERT );

      return obj;
   }

}
