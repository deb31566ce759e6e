-- Tables of the inscribe library (com.selmevia.inscribe.dao), MariaDB. Table names are the DAOs' defaults
-- or the names the editor's configuration gives their setters.

CREATE TABLE IF NOT EXISTS LL_COLLECTIONS (
  uniqueCollectionId INT NOT NULL PRIMARY KEY,
  lunaCollectionId VARCHAR(255) NOT NULL UNIQUE,
  collectionName VARCHAR(255),
  collectionXml LONGTEXT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS LL_COLLECTIONENTITYMAXIDS (
  lunaCollectionId VARCHAR(255) NOT NULL,
  entityType VARCHAR(64) NOT NULL,
  maxId BIGINT NOT NULL,
  PRIMARY KEY (lunaCollectionId, entityType)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS LL_MEDIABATCHES (
  uniqueCollectionId INT NOT NULL,
  institutionid VARCHAR(255) NOT NULL,
  collectionid INT NOT NULL,
  batchId BIGINT NOT NULL PRIMARY KEY,
  batchName VARCHAR(255),
  batchStatus INT,
  resolutionProfileId INT,
  destDir VARCHAR(1024),
  lpsDir VARCHAR(255),
  mappingFieldId BIGINT,
  urlPrefix VARCHAR(1024),
  startingMediaId BIGINT,
  batchType INT,
  userId BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS LL_MEDIABATCHELEMENTS (
  batchId BIGINT NOT NULL,
  batchElementId BIGINT NOT NULL,
  lunaCollectionId VARCHAR(255),
  elementType VARCHAR(32),
  elementStatus INT,
  srcFilePath VARCHAR(1024),
  srcFileName VARCHAR(512),
  parentElementId INT,
  objectKeyFieldId INT,
  objectKey VARCHAR(512),
  processedTime BIGINT,
  lastPublishedTime BIGINT,
  mediaId BIGINT,
  mediaType INT,
  lpsDir VARCHAR(255),
  thumbnailUrl VARCHAR(1024),
  crc32c VARCHAR(64),
  googleCloudUploadTime VARCHAR(64),
  googleCloudLastCheckTime VARCHAR(64),
  googleCloudStatus INT,
  PRIMARY KEY (batchId, batchElementId),
  KEY (mediaId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS LL_COLLECTIONMEDIA (
  lunaCollectionId VARCHAR(255) NOT NULL,
  mediaId BIGINT NOT NULL,
  mediaType INT,
  lpsDir VARCHAR(255),
  fileName VARCHAR(512),
  title VARCHAR(1024),
  description TEXT,
  copyright TEXT,
  PRIMARY KEY (lunaCollectionId, mediaId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS LL_MEDIARESOLUTIONS (
  lunaCollectionId VARCHAR(255) NOT NULL,
  mediaId BIGINT NOT NULL,
  spsNum INT,
  resFileName VARCHAR(1024),
  resolutionSize INT,
  format VARCHAR(32),
  width INT,
  height INT,
  mediaType INT,
  KEY (lunaCollectionId, mediaId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS LL_MEDIASUPPLFILES (
  lunaCollectionId VARCHAR(255) NOT NULL,
  mediaId BIGINT NOT NULL,
  spsNum INT,
  resFileName VARCHAR(1024),
  resolutionSize INT,
  format VARCHAR(32),
  width INT,
  height INT,
  mediaType INT,
  KEY (lunaCollectionId, mediaId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS LL_LABELS (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  userId INT NOT NULL,
  name VARCHAR(255),
  description TEXT,
  type VARCHAR(32),
  password VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS LL_LABELUSERS (
  labelId INT NOT NULL,
  userId VARCHAR(64) NOT NULL,
  permissions BIGINT NOT NULL,
  PRIMARY KEY (labelId, userId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS LL_LABELMEDIA (
  labelId INT NOT NULL,
  collectionId VARCHAR(255),
  recordId VARCHAR(255),
  mediaId VARCHAR(255),
  KEY (labelId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS LL_EXPORTS (
  id BIGINT NOT NULL PRIMARY KEY,
  query VARCHAR(5000),
  collectionId VARCHAR(255),
  userId BIGINT,
  requestTimestamp BIGINT,
  status INT,
  filename VARCHAR(1024),
  count BIGINT,
  pageSize INT,
  `offset` INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS LL_FINDREPLACELOG (
  id BIGINT NOT NULL PRIMARY KEY,
  query TEXT,
  findField VARCHAR(255),
  findValue TEXT,
  replaceValue TEXT,
  entityType VARCHAR(64),
  collectionId VARCHAR(255),
  userId BIGINT,
  requestTimestamp BIGINT,
  status INT,
  count BIGINT,
  pageSize INT,
  `offset` INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS LL_RESTRICTIONACTIONS (
  id BIGINT NOT NULL PRIMARY KEY,
  query TEXT,
  collectionId VARCHAR(255),
  userId BIGINT,
  requestTimestamp BIGINT,
  status INT,
  count BIGINT,
  pageSize INT,
  `offset` INT,
  modificationName VARCHAR(255),
  description TEXT,
  permittedUserList TEXT,
  restrictionType INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ll_batchrestrictions (
  batchId BIGINT NOT NULL PRIMARY KEY,
  query TEXT,
  runAt DATETIME,
  permittedUserList TEXT,
  restrictionType INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS LL_OAUTHCONSUMERS (
  consumerId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  consumerName VARCHAR(255),
  consumerKey VARCHAR(255) NOT NULL,
  consumerSecret VARCHAR(255),
  callBackUrl VARCHAR(1024),
  description TEXT,
  createdTimeStamp VARCHAR(32),
  userId INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS LL_MEDIAFILTERS (
  ID INT NOT NULL PRIMARY KEY,
  USERID VARCHAR(64),
  NAME VARCHAR(255),
  QUERY TEXT,
  ISPUBLIC VARCHAR(1)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS LL_USERFILTERMAP (
  USERID VARCHAR(64) NOT NULL,
  FILTERID INT NOT NULL,
  PRIMARY KEY (USERID, FILTERID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS LL_PUBLISHLOG (
  ID BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  USERID BIGINT,
  ENTITYID VARCHAR(255),
  LUNACOLLECTIONID VARCHAR(255),
  CREATIONTIME VARCHAR(64),
  STATUS VARCHAR(32),
  ACTION VARCHAR(32),
  TOTALRETRY INT DEFAULT 0,
  MODIFIEDTIME VARCHAR(64),
  MODIFIEDTIMESTAMP TIMESTAMP NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
