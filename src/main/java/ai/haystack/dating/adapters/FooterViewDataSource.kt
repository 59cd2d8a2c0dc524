package ai.haystack.dating.adapters

/**
 * The data type of MainAdapter's footer, which the home grid does not show.
 */
class FooterViewDataSource
