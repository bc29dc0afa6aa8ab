package com.valsarel.app.ui

// Default lambda of LazyListScope.items: yields null for every item.
class FeedKtCommentsScreenItemsKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Nothing? = null

    /**
     * It keeps no state, so this one instance serves every caller.
     */
    companion object {
        @JvmField
        val INSTANCE = FeedKtCommentsScreenItemsKey()
    }
}
