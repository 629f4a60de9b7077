// Stand-in for the persistence library's link delete policies.
package kotlinx.dnq.link

enum class OnDeletePolicy { CLEAR, CASCADE }
