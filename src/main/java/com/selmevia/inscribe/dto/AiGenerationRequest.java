/*
 * Plain data holder for a generation request: lists of media ids, prompt types and generation
 * types, plus a record id, collection id, custom prompt and summary field name, each exposed
 * through a getter and setter with no checks or defaults.
 */
package com.selmevia.inscribe.dto;

import java.util.List;

public class AiGenerationRequest {

  public String getRecordId() {
    return recordId;
  }

  public void setRecordId(String recordId) {
    this.recordId = recordId;
  }

  /**
   * Setters store the caller's lists by reference, so later changes to a passed list show up in
   * this object too.
   */
  private List<String> mediaIds;

  private String recordId;

  private String lunaCollectionId;

  private List<String> promptTypes;

  private List<String> generationType;

  private String customPrompt;

  private String summaryFieldName;

  public List<String> getMediaIds() {
    return mediaIds;
  }

  public void setMediaIds(List<String> mediaIds) {
    this.mediaIds = mediaIds;
  }

  public List<String> getPromptTypes() {
    return promptTypes;
  }

  public void setPromptTypes(List<String> promptTypes) {
    this.promptTypes = promptTypes;
  }

  public List<String> getGenerationType() {
    return generationType;
  }

  public void setGenerationType(List<String> generationType) {
    this.generationType = generationType;
  }

  public String getCustomPrompt() {
    return customPrompt;
  }

  public void setCustomPrompt(String customPrompt) {
    this.customPrompt = customPrompt;
  }

  @Override
  public String toString() {
    // Builds the text form from every field except summaryFieldName; customPrompt is wrapped in
    // single quotes while the other values print bare, and null fields print as the word null.
    return "AiGenerationRequest{"
        + ", mediaIds="
        + mediaIds
        + ", recordId="
        + recordId
        + ", lunaCollectionId="
        + lunaCollectionId
        + ", promptTypes="
        + promptTypes
        + ", generationType="
        + generationType
        + ", customPrompt='"
        + customPrompt
        + '\''
        + '}';
  }

  public String getLunaCollectionId() {
    return lunaCollectionId;
  }

  public void setLunaCollectionId(String lunaCollectionId) {
    this.lunaCollectionId = lunaCollectionId;
  }

  public String getSummaryFieldName() {
    return summaryFieldName;
  }

  public void setSummaryFieldName(String summaryFieldName) {
    this.summaryFieldName = summaryFieldName;
  }
}
