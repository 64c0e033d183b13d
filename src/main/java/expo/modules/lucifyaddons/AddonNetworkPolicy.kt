package expo.modules.lucifyaddons

import org.json.JSONObject

/**
 * The hosts an addon may reach, lower-cased. An entry is an exact host, `*`
 * for any host, or `*.domain` for the domain and all of its subdomains.
 */
class AddonNetworkPolicy(val hosts: List<String>, val privateHosts: Set<String>) {
  /**
   * An empty list allows no host. Matching is case-sensitive, so host must already be lower-case.
   */
  fun allows(host: String): Boolean =
    hosts.isNotEmpty() && hosts.any {
      // "*.example.com" matches "example.com" and "a.example.com" but not "badexample.com".
      it == "*" || it == host || (it.startsWith("*.") &&
              (host == it.substring(2) || host.endsWith(it.substring(1))))
    }

  companion object {
    /** Parses a policy from JSON; null when there is none or it is malformed. */
    fun parse(json: String?): AddonNetworkPolicy? {
      if (json == null) return null
      // A missing "hosts" array or a non-string entry yields null.
      return runCatching {
        val policy = JSONObject(json)
        val hosts = policy.getJSONArray("hosts")
        AddonNetworkPolicy(
          List(hosts.length()) { hosts.getString(it).lowercase() },
          policy.optJSONArray("privateHosts")
            ?.let { a -> List(a.length()) { a.getString(it).lowercase() }.toSet() }
            ?: emptySet(),
        )
      }.getOrNull()
    }
  }
}
