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
