/*
 * Plain data holder for a request body: image URLs and selected options as lists, field values as
 * one string, and a single media id, collection id, custom prompt and summary field name, all set
 * and read through accessors with no checks.
 */
package com.selmevia.inscribe.dto;

import java.util.List;

public class AiRequestBody {
  private List<String> imageUrls;
  private List<String> selectedOptions;
  /**
   * Field values are held as one String rather than a list, so any structure inside it is left to
   * whoever builds and reads it.
   */
  private String fieldValues;
  private String customPrompt;

  private String mediaId;
  private String lunaCollectionId;

  private String summaryFieldName;

  public List<String> getImageUrls() {
    return imageUrls;
  }

  public void setImageUrls(List<String> imageUrls) {
    this.imageUrls = imageUrls;
  }

  public List<String> getSelectedOptions() {
    return selectedOptions;
  }

  public void setSelectedOptions(List<String> selectedOptions) {
    this.selectedOptions = selectedOptions;
  }

  public String getFieldValues() {
    return fieldValues;
  }

  public void setFieldValues(String fieldValues) {
    this.fieldValues = fieldValues;
  }

  public String getCustomPrompt() {
    return customPrompt;
  }

  public void setCustomPrompt(String customPrompt) {
    this.customPrompt = customPrompt;
  }

  public void setMediaId(String mediaId) {
    this.mediaId = mediaId;
  }

  public void setLunaCollectionId(String lunaCollectionId) {
    this.lunaCollectionId = lunaCollectionId;
  }

  public String getMediaId() {
    return mediaId;
  }

  public String getLunaCollectionId() {
    return lunaCollectionId;
  }

  public String getSummaryFieldName() {
    return summaryFieldName;
  }

  public void setSummaryFieldName(String summaryFieldName) {
    this.summaryFieldName = summaryFieldName;
  }
}
