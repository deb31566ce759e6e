package com.selmevia.insight.web.servlet.view.powerpoint.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The metadata units of the items on one slide, in the order they were added.
 */
public class MetadataUnitList {

    private List<MetadataUnit> metadataUnitList = new ArrayList<MetadataUnit>();

    public void addMetadataUnit(MetadataUnit metadataUnit) {
        metadataUnitList.add(metadataUnit);
    }

    public List<MetadataUnit> getMetadataUnitList() {
        return metadataUnitList;
    }
}
