-- Rows the viewer expects to find (load after schema.sql; running it again changes nothing):
-- credentials 1 = default credentials of anonymous visitors (useAsDefault), 2 = credentials that the
-- LDAP and Shibboleth sign-ins give by default (ldap.defaultCredentialsId, shib.defaultCredentialsId);
-- the extended collection properties of "All Collections", also the default ones.
INSERT IGNORE INTO CREDENTIALS (id, name, description, exportAllowed, publicContentAllowed, uploadAllowed, useAsDefault)
  VALUES (1, 'Public', 'Visitors who are not signed in', 0, 1, 0, 1);
INSERT IGNORE INTO CREDENTIALS (id, name, description, exportAllowed, publicContentAllowed, uploadAllowed, useAsDefault)
  VALUES (2, 'Registered', 'Signed-in users', 1, 1, 1, 0);
INSERT IGNORE INTO EXTENDEDCOLLECTIONPROPERTIES (collectionId, theme, defaultGroupId, useAsDefault)
  VALUES ('All Collections', 'spring', 0, 1);
-- the default IP range: visitors from any address who are not signed in get credentials 1
-- (AuthenicationInterceptor -> insight.authenticate(remoteAddr) falls back on the range set as default)
INSERT IGNORE INTO IPRANGES (id, credentialsId, description, startIp, endIp, setAsDefault)
  VALUES (1, 1, 'Default', '0.0.0.0', '255.255.255.255', 1);
-- the editor's default collection DEFAULT~0~0 (CollectionEditor reads it: new collections take its repository
-- base path, empty here, so the editor's repository folder applies, and its Sps, none here; my uploads live in it)
INSERT IGNORE INTO LL_COLLECTIONS (uniqueCollectionId, lunaCollectionId, collectionName, collectionXml)
  VALUES (0, 'DEFAULT~0~0', 'Default', '<?xml version="1.0" encoding="UTF-8" standalone="yes"?><collection><collectionName>Default</collectionName><lunaCollectionId><collectionId>0</collectionId><institutionId>DEFAULT</institutionId><uniqueCollectionId>0</uniqueCollectionId></lunaCollectionId><spsMap/></collection>');
-- the metadata standard OAI-PMH's oai_dc records map collection fields to (OAIController asks for "DUBLIN CORE";
-- MEDIAFIELDRELATIONS rows name a collection id as sourceStandardId and this STANDARDID as destStandardId)
INSERT INTO MEDIAFIELDSTANDARDS (STANDARDID, STANDARDNAME, NAMESPACE)
  SELECT 1, 'DUBLIN CORE', 'http://purl.org/dc/elements/1.1/' FROM DUAL
  WHERE NOT EXISTS (SELECT 1 FROM MEDIAFIELDSTANDARDS WHERE STANDARDNAME = 'DUBLIN CORE');
-- the guid of the viewer's maintenance switch (any page with ?smguid=<guid> starts or ends maintenance; LAS's index
-- upload calls it, scripts/start-webapps.sh reads it from here), made once
INSERT INTO APPLICATIONCONFIGURATION (ATTRIBUTE, ATTRIBUTEVALUE)
  SELECT 'maintenanceGuid', UUID() FROM DUAL
  WHERE NOT EXISTS (SELECT 1 FROM APPLICATIONCONFIGURATION WHERE ATTRIBUTE = 'maintenanceGuid');
