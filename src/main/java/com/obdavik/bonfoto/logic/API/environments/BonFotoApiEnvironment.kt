/*
 * Lists the selectable backend targets, each mapped to its own fixed base URL through the
 * ApiEnvironment contract.
 */
package com.obdavik.bonfoto.logic.API.environments

enum class BonFotoApiEnvironment: ApiEnvironment {
    PRODUCTION,
    TEST,
    LOCAL;

    override val url: String
        get() = when(this) {
            PRODUCTION -> "https://203.0.113.10/api/"
            TEST -> "http://203.0.113.20"
            LOCAL -> "http://localhost/public/api/"
        }

    companion object {
        /**
         * App-wide mutable selection, PRODUCTION by default.
         */
        @JvmStatic
        var current = BonFotoApiEnvironment.PRODUCTION
    }
}
