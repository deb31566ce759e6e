package com.selmevia.publisher.distribution.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.http.LunaHttpClientFactory;
import com.selmevia.orion.editor.EditorContext;
import com.selmevia.orion.editor.EditorUser;
import com.talrabex.las.LocalServer;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;

/** Job P4: a viewer collection is migrated into the editor (POST /editor/e/collection/distribution, Authc header). */
class LunaMediaCollectionMigratorTest extends EditorContext {

    private LunaMediaCollectionMigrator migrator(EditorUser u, String password) {
        LunaMediaCollectionMigrator migrator = BeanUtils.instantiateClass(LunaMediaCollectionMigrator.class);
        LunaHttpClientFactory factory = new LunaHttpClientFactory();
        factory.setMessageConverters(List.of(new StringHttpMessageConverter(), new Jaxb2RootElementHttpMessageConverter()));
        migrator.setHttpClientFactory(factory);
        migrator.setLoginURL(LocalServer.URL + "/luna/servlet/login.htm");
        migrator.setCollectionURL(LocalServer.URL + "/editor/e/collection/distribution");
        migrator.setAuthUsername(u.user.getUsername());
        migrator.setAuthPassword(password);
        return migrator;
    }

    @Test
    void viewerCollectionBecomesALibraryCollectionOfTheTemplate() throws Exception {
        LocalServer.luna = mvc;
        LocalServer.editor = editorMvc;
        String name = "Migrated " + System.nanoTime();
        int number = (int) (System.nanoTime() % 1000000);
        MediaCollection mc = new MediaCollection();
        mc.setInstitutionId("MIGRATED");
        mc.setCollectionId(String.valueOf(number));
        mc.setUniqueCollectionId(number);
        mc.setCollectionName(name);
        mc.setExtendedCollectionProperties(new ExtendedCollectionProperties());
        MediaField title = new MediaField();
        title.setFieldName("title");
        title.setDisplayName("Title");
        title.setDisplayTitleField(true);
        mc.setMediaFields(List.of(title));
        try (EditorUser manager = EditorUser.signIn(editorMvc, context, RIGHTS); EditorUser viewer = EditorUser.signIn(editorMvc, context)) {
            LunaMediaCollectionMigrator migrator = migrator(manager, "pw-" + manager.user.getUsername());
            assertTrue(migrator.login());
            String lcid = migrator.export(mc, "basic");
            try {
                assertEquals("MIGRATED~" + number + "~" + number, lcid);
                assertEquals(name, CollectionService.getCollectionByLunaCollectionId(lcid).getCollectionName());
                assertEquals("title", CollectionService.getCollectionByLunaCollectionId(lcid).getTitleField());
            } finally {
                removeCollection(lcid);
            }

            LunaMediaCollectionMigrator refused = migrator(viewer, "pw-" + viewer.user.getUsername());
            assertTrue(refused.login());
            mc.setCollectionName(name + " again");
            mc.setUniqueCollectionId(number + 1);
            assertThrows(HttpClientErrorException.Unauthorized.class, () -> refused.export(mc, "basic"));
        }
    }
}
