/*
 * Models an IPv4 address range tied to credentials and media collections, and tests whether an
 * address falls inside it. Setting startIp, endIp or setAsDefault re-runs validation. Validation
 * converts both addresses to numeric bounds once setAsDefault is false and both ends are present,
 * so the setters may be called in any order. A malformed address makes the setter throw
 * IpValidationException after the field has already been assigned. contains compares a converted
 * address with the cached bounds.
 */
package com.selmevia.insight.core.domain;

import com.selmevia.insight.core.dao.exceptions.IpValidationException;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IpRange implements Authenticable, Serializable {
    protected int id;

    protected int credentialsId;

    protected String location;

    protected String description;

    protected String startIp;

    protected String endIp;

    /**
     * Null until setSetAsDefault is called. A default range, or one whose flag is still null,
     * contains no address and skips validation.
     */
    protected Boolean setAsDefault;

    /**
     * Numeric bounds cached by validateIps. They keep their previous values whenever validation is
     * skipped.
     */
    protected long startIpLong;

    protected long endIpLong;

    protected Credentials credentials;

    protected ArrayList<MediaCollection> mediaCollections;

    protected ArrayList<MediaCollection> defaultMediaCollections;

    protected ArrayList defaultCollectionIds;

    protected boolean minimalClientSide;

    protected Log log = LogFactory.getLog(this.getClass());

    public boolean contains(String ip) {
        long ipLong = convertStringToLong(ip);

        if (Boolean.FALSE.equals(setAsDefault) && ipLong >= startIpLong && ipLong <= endIpLong) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Runs only for a non-default range with both ends set. Otherwise the cached bounds are left
     * as they were.
     */
    private void validateIps() throws IpValidationException {
        if (setAsDefault != null && !setAsDefault && startIp != null && endIp != null) {
            try {
                startIpLong = convertStringToLong(startIp);
                endIpLong = convertStringToLong(endIp);
            } catch (NumberFormatException nfe) {
                // Setting the start bound to -1 sends a non-numeric chunk to the same
                // IpValidationException as an out-of-range one.
                startIpLong = -1;
            }

            if (startIpLong == -1 || endIpLong == -1) {
                String msg =
                        "Error: malformed IP in IP range - startIp=" + startIp + ", endIp=" + endIp;

                log.info(msg);

                throw new IpValidationException(msg);
            }

        }

    }

    /**
     * Converts a dotted IPv4 address to a long so that addresses can be compared; -1 if malformed.
     */
    private long convertStringToLong(String ip) {
        long ipnum = -1;

        String[] quads = ip.split("\\.");

        // exactly four chunks, each between 0 and 255
        if (quads.length == 4 && areIpChunksValid(quads)) {
            ipnum = (16777216 * Long.parseLong(quads[0])) + (65536 * Long.parseLong(quads[1])) + 
                    (256 * Long.parseLong(quads[2])) + (1 * Long.parseLong(quads[3]));
        }

        return ipnum;
    }

    /**
     * A chunk that is not a number throws NumberFormatException here, before the range check.
     * Negative values such as '-1' fail the range check.
     */
    private boolean areIpChunksValid(String[] chunks) {
        for (String s : chunks) {
            long num = Long.parseLong(s);
            if (num < 0 || num > 255)
                return false;
        }
        return true;
    }

    @Override
    public int getId() {
        return id;
    }


    @Override
    public void setId(int id) {
        this.id = id;
    }


    public String getLocation() {
        return location;
    }


    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public int getCredentialsId() {
        return credentialsId;
    }


    @Override
    public void setCredentialsId(int credentialsId) {
        this.credentialsId = credentialsId;
    }


    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    public String getStartIp() {
        return startIp;
    }


    public void setStartIp(String startIp) throws IpValidationException {
        this.startIp = startIp;
        validateIps();
    }


    public String getEndIp() {
        return endIp;
    }


    public void setEndIp(String endIp) throws IpValidationException {
        this.endIp = endIp;
        validateIps();
    }


    @Override
    public Credentials getCredentials() {
        return credentials;
    }


    @Override
    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }



    public boolean isSetAsDefault() {
        return setAsDefault;
    }


    /**
     * After this call the flag is never null again, so when it is false, validation can convert
     * the bounds.
     */
    public void setSetAsDefault(boolean setAsDefault) throws IpValidationException {
        this.setAsDefault = setAsDefault;
        validateIps();
    }

    @Override
    public ArrayList<MediaCollection> getMediaCollections() {
        return mediaCollections;
    }


    @Override
    public void setMediaCollections(ArrayList<MediaCollection> mediaCollections) {
        this.mediaCollections = mediaCollections;
    }

    @Override
    public ArrayList<MediaCollection> getDefaultMediaCollections() {
        return defaultMediaCollections;
    }


    @Override
    public void setDefaultMediaCollections(ArrayList<MediaCollection> defaultMediaCollections) {
        this.defaultMediaCollections = defaultMediaCollections;
    }


    @Override
    public ArrayList getDefaultCollectionIds() {
        return defaultCollectionIds;
    }


    @Override
    public void setDefaultCollectionIds(ArrayList defaultCollectionIds) {
        this.defaultCollectionIds = defaultCollectionIds;
    }


    @Override
    public boolean isMinimalClientSide() {
        return minimalClientSide;
    }


    @Override
    public void setMinimalClientSide(boolean minimalClientSide) {
        this.minimalClientSide = minimalClientSide;
    }


    @Override
    public String toString() {
        return "IpRange[" + id + "][" + startIp + "-" + endIp + "]\n";
    }

}
