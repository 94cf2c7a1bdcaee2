package com.zenlavio.factfinder.model.application;

/**
 * Process categories; AppRootAnalyzer seeds root searches only from Transactional ones.
 */
public enum AppType {
  Transactional, NonTransactional, Client, Uncategorized
}
