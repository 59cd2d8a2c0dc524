package ai.haystack.dating.adapters

/**
 * The data of MainAdapter's header: its buttons carry none, so the header only needs to exist.
 */
class HeaderViewDataSource
