package org.garrero.app

/**
 * Default content type for the catalog `items(...)` call: null for every item.
 */
val CatalogItemsContentTypeDefault: (Any?) -> Nothing? = { null }
