// Stand-in for the maker's library de.braretix.search.shared (config.EnabledSolrIndexHandler): a marker annotation.
package de.braretix.search.shared.config

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class EnabledSolrIndexHandler
